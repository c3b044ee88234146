import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "start": the splash slide, on a first run the language list, the sound question, the
 * main menu; the language chosen is kept for the next start.
 */
public class StartTest {
    @Test
    public void firstRunAsksLanguageAndSoundThenShowsMenuAndKeepsTheLanguage() throws Exception {
        Phone.startKeepingRecords();
        boolean splash = false;
        // Samples the screen up to 400 times, looking for the language list only on every 20th
        // pass; the splash must show in at least one sample.
        for (int i = 0; i < 400 && (i % 20 != 19 || !Phone.shows("English")); i++) {
            int[] screen = Phone.screen();
            splash |= screen[160 * 240 + 30] == 0x203C78 && screen[10 * 240 + 10] == 0xFFFFFF;
            Phone.sleep(5);
        }
        assertTrue("splash slide", splash);
        assertTrue(Phone.waitFor("Deutsch"));
        assertTrue(Phone.focused("English"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Ton aus"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("Neues Spiel"));
        // The one DOWN below English gives language 1; the sound answer chosen must leave volume
        // 0.
        assertEquals(0, GameCanvas.getVolume());
        assertEquals(1, GameController.getLanguage());
        assertTrue("no language list at the next start", Phone.restart("Ton an", String.valueOf(Phone.FIRE), "Neues Spiel"));
    }

}
