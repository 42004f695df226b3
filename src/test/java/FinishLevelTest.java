/*
 * Checks that reaching level 0's exit with too few coins only shows the hint and keeps gameState
 * at 1. Once coinsCollected equals coinTarget the won panel follows. Fire then starts level 1 on a
 * new LevelCanvas and saves 1 in record bytes 2 and 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FinishLevelTest
{
    @Test
    public void theExitNeedsTheCoinTargetThenTheNextLevelStartsAndIsSaved() throws Exception
    {
        LevelCanvas game = Host.newGame();
        // 8 coins, 3 gems, 4 small coins and a falling block: 550, 90% is 495, down to tens 490
        assertEquals(490, game.coinTarget);

        Monster exit = Host.actor(18);
        Host.teleport(game, exit.x - 6, exit.y - 36);
        Host.waitFor("the hint", () -> game.hintTimer > 0);
        assertEquals(1, game.gameState);

        // The player is still at the exit, so raising the count alone must be enough to end the
        // level.
        game.coinsCollected = game.coinTarget;
        Host.waitFor("the level complete panel", () -> game.gameState == 2 && game.gameWon);
        Host.action(game, Canvas.FIRE);
        LevelCanvas next = Host.play(Host.screen(LevelCanvas.class));
        assertTrue(next != game);
        assertEquals(1, midlet.level);
        byte[] record = Host.record();
        assertEquals(1, record[2]);
        assertEquals(1, record[5]);
    }
}
