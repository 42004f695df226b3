/*
 * Chooses Exit, position 4 of the main menu while Continue is hidden, and checks that
 * MicroEmulator no longer runs this MIDlet and that midlet.started is false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitFromTheMainMenuDestroysTheMidlet()
    {
        TextRenderer menu = Host.startToMenu(true);
        Host.choose(menu, 4);
        Host.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != Host.app);
        assertFalse(midlet.started);
        assertNotSame(Host.app, MIDletBridge.getCurrentMIDlet());
    }
}
