/*
 * Walks the in-game pause menu on level 0. While it is open the frame counter stands still, and
 * fire on Resume returns to play. The sound row and key '1' switch soundMode between music (0) and
 * effects (1), and hideNotify also opens the menu. With music off the sound row is hidden, so its
 * last row, Exit game, ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    /**
     * -7 toggles the menu, so this must be called only while the game is running.
     */
    static void pause(LevelCanvas game)
    {
        Host.key(game, -7);
        Host.waitFor("the pause menu", () -> game.inMenu);
    }

    @Test
    public void resumeSoundMainMenuAndExitRows()
    {
        LevelCanvas game = Host.newGame();
        pause(game);
        // An unchanged frameCounter after 300 ms shows the game loop is held while paused.
        int frame = game.frameCounter;
        Host.sleep(300);
        assertEquals(frame, game.frameCounter);
        Host.action(game, Canvas.FIRE);
        Host.waitFor("the game", () -> !game.inMenu);

        // the sound row and key 1 switch between effects and music
        pause(game);
        // With music on, row 1 is the sound row; fire on it selects music and resumes play.
        Host.action(game, Canvas.DOWN);
        Host.action(game, Canvas.FIRE);
        Host.waitFor("sound as music", () -> midlet.soundMode == 0 && !game.inMenu);
        Host.key(game, '1');
        Host.waitFor("sound as effects", () -> midlet.soundMode == 1);

        // losing focus pauses too; the main menu row leaves the level
        game.hideNotify();
        assertTrue(game.inMenu);
        TextRenderer menu = ContinueTest.pauseToMainMenu(game);

        // with music off the sound row is hidden and key 1 does nothing
        Host.choose(menu, 1);
        Host.waitFor("the options", () -> menu.menuNode == 2);
        Host.choose(menu, 0);
        Host.waitFor("the volumes", () -> menu.menuNode == 1);
        Host.choose(menu, 0);
        Host.waitFor("music off", () -> midlet.musicLevel == 0 && menu.menuNode == 2);
        Host.choose(menu, 3);
        Host.waitFor("the main menu", () -> menu.menuNode == 0);
        Host.choose(menu, 0);
        LevelCanvas quiet = Host.play(Host.screen(LevelCanvas.class));
        Host.key(quiet, '1');
        Host.sleep(300);
        assertEquals(1, midlet.soundMode);
        pause(quiet);
        Host.action(quiet, Canvas.DOWN);
        // One DOWN jumps from Resume (0) to 2, the main menu row, because the hidden sound row 1
        // is skipped; row 3 is Exit game.
        assertEquals(2, quiet.menuSelection);
        Host.action(quiet, Canvas.DOWN);
        assertEquals(3, quiet.menuSelection);
        Host.action(quiet, Canvas.FIRE);
        Host.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != Host.app);
        assertFalse(midlet.started);
    }
}
