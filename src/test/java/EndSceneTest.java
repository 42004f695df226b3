/*
 * Plays through every level with the '*' shortcut, checking that midlet.level counts up from 0 to
 * 7. After the last level it checks the end scene's text and that fire goes back to the main menu.
 * Level, progress and record bytes 2 and 5 must all be zero by then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndSceneTest
{
    @Test
    public void afterTheLastLevelTheEndScenePlaysAndProgressIsCleared() throws Exception
    {
        LevelCanvas game = Host.newGame();
        for (int level = 0; level < 7; level++)
        {
            assertEquals(level, midlet.level);
            // Teleport takes pixels, so column 15 is x 360, 60 pixels above the map's bottom edge.
            if (level == 4)
            {
                // the map bottom under the pit of columns 14-16 is fatal, with up held too
                LevelCanvas pit = game;
                Host.teleport(pit, 15 * 24, LevelCanvas.maxPixelY - 60);
                Host.hold(pit, Canvas.UP, "the death", () -> pit.dead);
                // Waiting for the respawn makes sure the level is playing again before the '*'
                // presses go in.
                Host.waitFor("the respawn", () -> !pit.dead);
            }
            ContinueTest.starsToFinish(game);
            game = Host.play(Host.screen(LevelCanvas.class));
        }
        assertEquals(7, midlet.level);
        LevelCanvas last = game;
        ContinueTest.starsToFinish(last);
        // The end scene reuses gameState 10, the level intros' state, with endCinematic set; its
        // text is strings[20] instead of a next level's intro.
        Host.waitFor("the end scene", () -> last.endCinematic && last.gameState == 10);
        assertEquals(LevelCanvas.strings[20], String.join(" ", last.messageLines).trim());
        Host.action(last, Canvas.FIRE);
        Host.mainMenu(Host.screen(TextRenderer.class));
        assertEquals(0, midlet.level);
        assertEquals(0, midlet.progress);
        byte[] record = Host.record();
        assertEquals(0, record[2]);
        assertEquals(0, record[5]);
    }
}
