import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void answerToTheMusicQuestionIsSavedAndReadBackAtTheNextStart() throws Exception
    {
        TextRenderer menu = Host.startToMenu(false);
        assertEquals(0, menu.menuNode);
        assertEquals(0, midlet.musicLevel);
        assertEquals(0, Host.record()[0]);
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
