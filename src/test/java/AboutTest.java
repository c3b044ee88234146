import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "help/about": the about text with /a /b /v expanded, scrolled by held up/down keys; back
 * returns to the menu.
 */
public class AboutTest {
    @Test
    public void aboutTextIsExpandedAndScrolls() {
        Phone.startToMenu();
        // About is three items down from the focused first item.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("PhoneGame,"));
        assertTrue(Phone.waitFor("1.0.0,") && Phone.waitFor("se_s700."));
        assertFalse(Phone.shows("fun!"));
        // key mode 1: a held key scrolls on
        Phone.hold(Phone.DOWN, 2500);
        assertTrue(Phone.waitFor("fun!"));
        assertFalse(Phone.shows("PhoneGame,"));
        Phone.hold(Phone.UP, 2500);
        assertTrue(Phone.waitFor("PhoneGame,"));
        // The right softkey goes back; About showing again means the menu is back.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("About"));
    }
}
