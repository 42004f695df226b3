import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator, headless, with records in memory,
 * and drives its screens through their own key handlers as the device does.
 */
final class Host
{
    static midlet app;

    /**
     * Starts MicroEmulator once per JVM. Later calls return the same MIDlet, so tests share its
     * state and begin on whatever screen the previous test left. With records in memory, every JVM
     * starts with no saved record.
     */
    static midlet start()
    {
        if (app == null)
        {
            Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", System.getProperty("game.jad", "target/game.jad"), "midlet"}));
            // A daemon thread, so the emulator doesn't keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof midlet);
            app = (midlet) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    static Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    static <T> T screen(Class<T> type)
    {
        waitFor(type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /**
     * Answers the music question (true: play), leaving the splashes to come.
     */
    static TextRenderer answerMusic(boolean music)
    {
        start();
        TextRenderer menu = screen(TextRenderer.class);
        // State 10 is the music question. Up selects row 0 (play), down selects row 1.
        waitFor("the music question", () -> menu.state == 10);
        action(menu, music ? Canvas.UP : Canvas.DOWN);
        waitFor("the answer", () -> menu.selectedOption == (music ? 0 : 1));
        action(menu, Canvas.FIRE);
        return menu;
    }

    /**
     * Answers the music question and skips the splashes and the title, leaving the main menu.
     */
    static TextRenderer startToMenu(boolean music)
    {
        return mainMenu(answerMusic(music));
    }

    /**
     * Presses fire until the splashes and the title are skipped and the menu shows.
     */
    static TextRenderer mainMenu(TextRenderer menu)
    {
        // Allows 30 seconds, more than waitFor's 20, since several splashes and the title pass
        // first.
        long end = System.currentTimeMillis() + 30000;
        while (!(menu.inMenu && menu.state == 1))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("no menu");
            }
            // Fire is sent only in state 2 and only once the earlier press has been handled.
            if (menu.state == 2 && !menu.actionPending)
            {
                action(menu, Canvas.FIRE);
            }
            sleep(50);
        }
        return menu;
    }

    static void action(TextRenderer menu, int gameAction)
    {
        // Key codes come from the screen's own mapping, so the tests follow whatever key the
        // device gives each action.
        menu.keyPressed(menu.getKeyCode(gameAction));
    }

    static void action(LevelCanvas game, int gameAction)
    {
        key(game, game.getKeyCode(gameAction));
    }

    /**
     * A key held for two frames, so that the game's loop sees it.
     */
    static void key(LevelCanvas game, int code)
    {
        // The 150 ms between press and release is taken as two frames, so the game loop sees the
        // key down.
        game.keyPressed(code);
        sleep(150);
        game.keyReleased(code);
    }

    /**
     * Moves the menu cursor to a visible row and selects it with fire.
     */
    static void choose(TextRenderer menu, int position)
    {
        // Moves one step at a time and waits for the cursor to move before the next. A position it
        // can't reach fails in waitFor after 20 seconds.
        while (menu.cursor != position)
        {
            int before = menu.cursor;
            action(menu, menu.cursor < position ? Canvas.DOWN : Canvas.UP);
            waitFor("the cursor", () -> menu.cursor != before);
        }
        action(menu, Canvas.FIRE);
    }

    /**
     * From a fresh start with music on: New game (no progress yet) and play level 0.
     */
    static LevelCanvas newGame()
    {
        choose(startToMenu(true), 0);
        return play(screen(LevelCanvas.class));
    }

    /**
     * Waits for the level's intro, presses fire and waits for the player to appear.
     */
    static LevelCanvas play(LevelCanvas game)
    {
        waitFor("the level's intro", () -> game.gameState == 10);
        action(game, Canvas.FIRE);
        waitFor("the player", () -> game.gameState == 1 && !game.dead && game.respawnCountdown < 0);
        return game;
    }

    /**
     * Opens the pause menu, which holds the game still, puts the player's top left corner at a
     * pixel, and resumes.
     */
    static void teleport(LevelCanvas game, int x, int y)
    {
        // The pause holds the game loop still while the position is written.
        key(game, -7);
        waitFor("the pause menu", () -> game.inMenu);
        // The position is kept both in 85ths of a pixel and in pixels, and both are set: x 360
        // gives 30600.
        game.playerPosX = x * 85;
        game.playerPosY = y * 85;
        LevelCanvas.playerX = x;
        LevelCanvas.playerY = y;
        // Zeroed so the player doesn't arrive with the speed it had before.
        game.velocityX = 0;
        game.velocityY = 0;
        key(game, -7);
        waitFor("the game", () -> !game.inMenu);
    }

    /**
     * Holds a key down until the condition holds.
     */
    static void hold(LevelCanvas game, int gameAction, String what, BooleanSupplier until)
    {
        game.keyPressed(game.getKeyCode(gameAction));
        waitFor(what, until);
        game.keyReleased(game.getKeyCode(gameAction));
    }

    static Monster actor(int type)
    {
        // Returns the first actor of the type in the loaded level's list.
        for (Monster actor : LevelCanvas.actors)
        {
            if (actor.type == type)
            {
                return actor;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    static byte[] record() throws Exception
    {
        // Opens without creating, so this throws until the game has saved once. Byte 0 is the
        // music level, 1 the sound mode and 3 the vibration; 2 and 5 follow the level reached.
        RecordStore store = RecordStore.openRecordStore("rmsdat", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 20 seconds. fail throws an AssertionError that ends the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            // Wrapped so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
