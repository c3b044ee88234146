import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "name entry" (command 16): multi-tap typing, OK with a name long enough, too short, cancel,
 * and cancel refused where the cancel page is negative.
 */
public class NameEntryTest {
    static void toNameEntry() {
        Phone.slideTo("Hall of fame");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Your name"));
    }

    @Test
    public void acceptedTooShortAndCancelled() {
        Phone.startQuietToMenu();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 0"));
        toNameEntry();
        // "2" once is A, twice is B; the right key ends a letter
        Phone.enterName("2>22", "AB");
        // The underscore follows the typed letters.
        assertTrue(Phone.waitFor("AB_"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("The name is too short."));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("AB_"));
        // the right softkey deletes; on an empty name it would cancel, which this page refuses
        Phone.clearName();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Your name"));
        // 666 is three taps on one key, so O.
        Phone.enterName("2>22>666", "ABO");
        assertTrue(Phone.waitFor("ABO_"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("Send online"));
        // back to the hall, and cancel there
        Phone.slideTo("Back");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Garden"));
        toNameEntry();
        // The name typed before is still there.
        assertTrue(Phone.waitFor("ABO_"));
        Phone.clearName();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Garden"));

        // a caption alone, the game loop stopped: a delete key held for two frames takes one
        // letter, and in the letters-only mode a key starts at its first letter
        GameCanvas canvas = Phone.canvas();
        GameCanvas.inactive = false;
        Phone.sleep(500);
        Caption caption = new Caption("AB", null, 8, 1);
        canvas.keyPressed(Phone.SOFT_RIGHT);
        // Two 20 ms frames with the key held take one letter, not two.
        caption.handleKey(20);
        caption.handleKey(20);
        canvas.keyReleased(Phone.SOFT_RIGHT);
        assertEquals("A", caption.getText());
        // The first tap on 2 gives A in this mode.
        canvas.keyPressed('2');
        caption.handleKey(20);
        canvas.keyReleased('2');
        assertEquals("AA", caption.getText());
    }
}
