/*
 * Switches the menu language from English to German and checks that menu texts and settings labels
 * change and the choice is recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "language": the menu's language list switches every menu text and labels; the choice is
 * saved.
 */
public class LanguageTest {
    @Test
    public void switchingTheLanguageChangesEveryMenuText() {
        Phone.startToMenu();
        // Two downs from New game reach Language.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Deutsch"));
        assertTrue(Phone.focused("English"));
        Phone.press(Phone.DOWN);
        // Down to Deutsch; the left softkey selects it.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("Neues Spiel"));
        assertTrue(Phone.waitFor("Einstellungen") && Phone.waitFor("Sprache") && Phone.waitFor("Pong"));
        assertFalse(Phone.shows("New game"));
        assertEquals(1, GameController.getLanguage());
        // Up reaches Settings, whose labels now read in German.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Lautst\u00e4rke: 3"));
        assertTrue(Phone.waitFor("Vibration: An"));
    }
}
