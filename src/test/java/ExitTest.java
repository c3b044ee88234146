/*
 * Checks that choosing Exit from the menu ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job "exit": the Exit item ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.startToMenu();
        // Up from the first item wraps focus to Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Gives the MIDlet time to end.
        Phone.sleep(1000);
        assertFalse(GameCanvas.inactive);
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.getMidlet()));
    }
}
