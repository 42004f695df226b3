/*
 * Checks that a saved level survives a return to the main menu. starsToFinish ends the current
 * level with the '*' key, and pauseToMainMenu leaves a running level for the main menu. The test
 * then checks that Continue replays the saved level, and that New game, after its yes/no question,
 * sets level, progress and record byte 2 back to zero.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest
{
    /**
     * The ten '*' presses must bring the won panel within waitFor's limit. The closing fire leaves
     * that panel, so callers wait for the next LevelCanvas themselves.
     */
    static void starsToFinish(LevelCanvas game)
    {
        for (int i = 0; i < 10; i++)
        {
            Host.key(game, '*');
        }
        Host.waitFor("the level complete panel", () -> game.gameState == 2 && game.gameWon);
        Host.action(game, Canvas.FIRE);
    }

    /**
     * -7 also closes the pause menu, so it is sent only when the menu is not already open, as
     * after hideNotify in PauseTest.
     */
    static TextRenderer pauseToMainMenu(LevelCanvas game)
    {
        if (!game.inMenu)
        {
            Host.key(game, -7);
        }
        Host.waitFor("the pause menu", () -> game.inMenu);
        // Steps toward row 2, the main menu row, at most four times; the assert then fails if that
        // row could not be reached.
        for (int i = 0; i < 4 && game.menuSelection != 2; i++)
        {
            Host.action(game, game.menuSelection < 2 ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(2, game.menuSelection);
        Host.action(game, Canvas.FIRE);
        return Host.mainMenu(Host.screen(TextRenderer.class));
    }

    @Test
    public void continueStartsTheSavedLevelAndNewGameResetsIt() throws Exception
    {
        LevelCanvas game = Host.newGame();
        starsToFinish(game);
        LevelCanvas level1 = Host.play(Host.screen(LevelCanvas.class));

        TextRenderer menu = pauseToMainMenu(level1);
        // Once a level is finished the Continue row shows, and the cursor starts on it at position
        // 1.
        assertEquals(1, menu.cursor);
        Host.choose(menu, 1);
        LevelCanvas continued = Host.screen(LevelCanvas.class);
        Host.waitFor("the level's intro", () -> continued.gameState == 10);
        assertEquals(1, midlet.level);
        // messageLines are joined with spaces and trimmed, so the check does not depend on how the
        // intro text was wrapped.
        assertEquals(LevelCanvas.strings[13], String.join(" ", continued.messageLines).trim());
        Host.play(continued);

        TextRenderer again = pauseToMainMenu(continued);
        Host.choose(again, 0);
        // Node 7 is the "start a new game?" question, whose row 0 answers yes.
        Host.waitFor("the question", () -> again.menuNode == 7);
        Host.choose(again, 0);
        LevelCanvas fresh = Host.play(Host.screen(LevelCanvas.class));
        assertEquals(0, midlet.level);
        assertEquals(0, midlet.progress);
        // Byte 2 of record 1 in "rmsdat" holds the saved level, the same value FinishLevelTest
        // checks against midlet.level.
        assertEquals(0, Host.record()[2]);
    }
}
