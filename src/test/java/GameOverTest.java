/*
 * With livesLeft set to zero, one death on level 0's spikes must show the panel with gameWon
 * false. Fire then leads to main menu node 0 with no level saved in record byte 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest
{
    @Test
    public void theLastLifeLostShowsGameOverAndFireReturnsToTheMenu() throws Exception
    {
        LevelCanvas game = Host.newGame();
        LevelCanvas.livesLeft = 0;
        // onto the spikes of columns 28-31
        Host.teleport(game, 31 * 24, 200);
        Host.waitFor("the game over panel", () -> game.gameState == 2);
        assertFalse(game.gameWon);
        Host.action(game, Canvas.FIRE);
        TextRenderer menu = Host.mainMenu(Host.screen(TextRenderer.class));
        assertEquals(0, menu.menuNode);
        assertEquals(0, Host.record()[2]);
    }
}
