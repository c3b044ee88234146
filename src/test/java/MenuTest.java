import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "menu navigation": focus moves over the enabled items only, fire and the left softkey
 * select, the right softkey goes back, softkey icons and scroll arrows show. The sound answer yes
 * keeps the volume.
 */
public class MenuTest {
    static boolean leftIcon(int[] screen) {
        // Pixels (4, 310) and (222, 310) tell whether each softkey icon is drawn.
        return screen[310 * 240 + 4] == 0x2E7D32;
    }

    static boolean rightIcon(int[] screen) {
        return screen[310 * 240 + 222] == 0xB71C1C;
    }

    @Test
    public void focusSkipsHiddenItemsAndPagesGoBack() {
        Phone.startToMenu();
        // The sound answer yes leaves the volume at 60.
        assertEquals(60, GameCanvas.getVolume());
        assertTrue(Phone.focused("New game"));
        assertFalse("no saved game: Continue hidden", Phone.shows("Continue"));
        assertTrue("two languages: Language shown", Phone.waitFor("Language"));
        int[] screen = Phone.screen();
        assertTrue(leftIcon(screen));
        assertFalse(rightIcon(screen));
        // six items in a panel of five rows: the arrows show
        assertEquals(0x8FB4FF, screen[(100 - 5) * 240 + 120]);
        assertEquals(0x8FB4FF, screen[(320 - 92 + 5) * 240 + 120]);
        assertFalse(Phone.shows("Exit"));

        // Held 600 ms, the key still moves the focus once; the menu does not repeat.
        Phone.hold(Phone.DOWN, 600);
        assertTrue("a held key moves once", Phone.focused("Settings"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertTrue("up from the first item wraps past the hidden one", Phone.focused("Exit"));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.focused("New game"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("Vibration: On"));
        screen = Phone.screen();
        // A sub-page shows only the right, back icon.
        assertTrue(rightIcon(screen));
        assertFalse(leftIcon(screen));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("New game"));
    }
}
