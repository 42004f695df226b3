import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void answerToTheMusicQuestionIsSavedAndReadBackAtTheNextStart() throws Exception
    {
        // Answers no, so the saved music level is 0.
        TextRenderer menu = Host.answerMusic(false);
        // the left soft key skips the splashes and the title, and selects no row of the menu
        Host.waitFor("the menu", () ->
        {
            if (menu.state == 2 && !menu.actionPending)
            {
                // -6 is the left soft key. The wait also ends if another screen shows, so a row
                // selected by mistake fails at once.
                menu.keyPressed(-6);
            }
            return menu.inMenu || Host.current() != menu;
        });
        Host.sleep(300);
        // Still the menu at node 0, so the key selected nothing.
        assertTrue(Host.current() == menu);
        assertEquals(0, menu.menuNode);
        assertEquals(0, midlet.musicLevel);
        assertEquals(0, Host.record()[0]);
        // The resources loaded: the logo and all 46 texts.
        assertTrue(menu.logoImage != null && TextRenderer.texts.length >= 46);

        // The next start reads the record back over whatever the statics hold.
        midlet.musicLevel = 3;
        Host.app.showScreen(1);
        Host.waitFor("the next screen 1", () -> Host.current() != menu);
        TextRenderer next = Host.mainMenu(Host.screen(TextRenderer.class));
        assertEquals(0, midlet.musicLevel);
        assertEquals(0, next.menuNode);
    }
}
