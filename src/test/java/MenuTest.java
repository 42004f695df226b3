/*
 * Exercises the main menu with no progress. The options sub-menus save music volume, sound mode
 * and vibration to record bytes 0, 1 and 3. The right soft key acts only inside a sub-menu, the
 * cursor stops at both ends and skips Continue, and Help and About appear on their own InfoScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The main menu with no progress: New game, Options, Help, About, Exit (Continue is hidden).
 * Each test starts and ends in the main menu.
 */
public class MenuTest
{
    /**
     * Host.app is null only before the first start in this JVM; afterwards mainMenu just presses
     * fire past whatever splash or title is still showing.
     */
    static TextRenderer menu()
    {
        if (Host.app == null)
        {
            return Host.startToMenu(true);
        }
        return Host.mainMenu(Host.screen(TextRenderer.class));
    }

    /**
     * -7 is sent straight to keyPressed as a raw key code, not through a game action.
     */
    static void rightSoftKey(TextRenderer menu)
    {
        menu.keyPressed(-7);
    }

    /**
     * Waits until the menu has taken the key and then 100 ms more, so each repeated press is
     * handled before the next one goes in.
     */
    static void press(TextRenderer menu, int gameAction)
    {
        Host.action(menu, gameAction);
        Host.waitFor("the key", () -> !menu.actionPending);
        Host.sleep(100);
    }

    @Test
    public void optionsAreSavedAndEachSubMenuOpensOnTheCurrentValue() throws Exception
    {
        TextRenderer menu = menu();
        Host.choose(menu, 1);
        Host.waitFor("the options", () -> menu.menuNode == 2);

        Host.choose(menu, 0);
        Host.waitFor("the music volumes", () -> menu.menuNode == 1);
        // The volume node opens on the current level, so the cursor row equals musicLevel from 0
        // to 3.
        assertEquals(midlet.musicLevel, menu.cursor);
        Host.choose(menu, 0);
        Host.waitFor("music off", () -> midlet.musicLevel == 0 && menu.menuNode == 2);
        // Volume 0 stops the menu's player; volume 3 starts it again, and the level lands in
        // record byte 0.
        assertTrue(menu.player.getState() != Player.STARTED);
        Host.choose(menu, 0);
        Host.waitFor("the music volumes", () -> menu.menuNode == 1 && menu.cursor == 0);
        Host.choose(menu, 3);
        Host.waitFor("volume 3", () -> midlet.musicLevel == 3 && menu.menuNode == 2);
        Host.waitFor("the music again", () -> menu.player.getState() == Player.STARTED);
        assertEquals(3, Host.record()[0]);

        // The options node hides its second row, so cursor 1 is In-game sound, 2 is Vibration and
        // 3 is Back.
        Host.choose(menu, 1);
        Host.waitFor("the sound modes", () -> menu.menuNode == 3);
        // The sound node opens on the current mode, 1 for effects; row 0 picks music, saved as 0
        // in byte 1.
        assertEquals(1, menu.cursor);
        Host.choose(menu, 0);
        Host.waitFor("sound as music", () -> midlet.soundMode == 0 && menu.menuNode == 2);
        assertEquals(0, Host.record()[1]);
        // Back in the options, the cursor stays on the row just used.
        assertEquals(1, menu.cursor);

        Host.choose(menu, 2);
        Host.waitFor("the vibration", () -> menu.menuNode == 4);
        // Vibration opens on row 0 (on); row 1 turns it off and saves 0 in byte 3, so reopening
        // shows cursor 1.
        assertEquals(0, menu.cursor);
        Host.choose(menu, 1);
        Host.waitFor("vibration off", () -> midlet.vibration == 0 && menu.menuNode == 2);
        assertEquals(0, Host.record()[3]);
        Host.choose(menu, 2);
        Host.waitFor("the vibration", () -> menu.menuNode == 4);
        assertEquals(1, menu.cursor);

        Host.choose(menu, 2);
        Host.waitFor("the options", () -> menu.menuNode == 2);
        Host.choose(menu, 3);
        Host.waitFor("the main menu", () -> menu.menuNode == 0);
    }

    @Test
    public void rightSoftKeySelectsTheLastRowOfASubMenuOnly() throws Exception
    {
        TextRenderer menu = menu();
        // On the main menu the key changes nothing: after 300 ms it is still node 0 and in the
        // menu.
        rightSoftKey(menu);
        Host.sleep(300);
        assertEquals(0, menu.menuNode);
        assertTrue(menu.inMenu);

        Host.choose(menu, 1);
        Host.waitFor("the options", () -> menu.menuNode == 2);
        rightSoftKey(menu);
        // Back lands on the Options row, shown at position 1 while Continue is hidden.
        Host.waitFor("the main menu", () -> menu.menuNode == 0);
        assertEquals(1, menu.cursor);
    }

    @Test
    public void cursorSkipsHiddenRowsAndStopsAtBothEnds() throws Exception
    {
        TextRenderer menu = menu();
        // Six presses against five visible rows: the cursor stops at 4 going down and at 0 going
        // up, with no wrap.
        for (int i = 0; i < 6; i++)
        {
            press(menu, Canvas.DOWN);
        }
        assertEquals(4, menu.cursor);
        for (int i = 0; i < 6; i++)
        {
            press(menu, Canvas.UP);
        }
        assertEquals(0, menu.cursor);
        Host.choose(menu, 1);
        Host.waitFor("the options, not Continue", () -> menu.menuNode == 2);
        rightSoftKey(menu);
        Host.waitFor("the main menu", () -> menu.menuNode == 0);
    }

    @Test
    public void helpShowsOneLinePerKeyAndItsCommandReturnsToTheMenu()
    {
        TextRenderer menu = menu();
        Host.choose(menu, 2);
        // Help is an InfoScreen whose first item is a StringItem holding the whole text.
        InfoScreen help = Host.screen(InfoScreen.class);
        assertEquals(TextRenderer.texts[5], help.getTitle());
        String text = ((StringItem) help.get(0)).getText();
        assertTrue(text.startsWith(TextRenderer.texts[18]));
        for (String line : new String[]{"4: " + TextRenderer.texts[21], "6: " + TextRenderer.texts[22],
            "2: " + TextRenderer.texts[20], "1: " + TextRenderer.texts[23]})
        {
            // The trailing newline makes each key's line end where the text breaks.
            assertTrue(line, text.contains(line + "\n"));
        }
        assertTrue(text.endsWith(TextRenderer.texts[36] + "\n\n" + TextRenderer.texts[15]));
        // The screen must go back to the main menu on commandAction even when the Command is null.
        help.commandAction(null, help);
        Host.mainMenu(Host.screen(TextRenderer.class));
    }

    @Test
    public void aboutShowsTheSuiteVersion()
    {
        TextRenderer menu = menu();
        Host.choose(menu, 3);
        InfoScreen about = Host.screen(InfoScreen.class);
        assertEquals(TextRenderer.texts[4], about.getTitle());
        // The version between texts 19 and 24 comes from the suite's JAD that Host starts from,
        // expected here as 1.0.0.
        assertEquals(TextRenderer.texts[19] + "1.0.0" + TextRenderer.texts[24], ((StringItem) about.get(0)).getText());
        about.commandAction(null, about);
        Host.mainMenu(Host.screen(TextRenderer.class));
    }
}
