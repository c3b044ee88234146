/*
 * Plays to score 10, saves from the pause menu, restarts the MIDlet with records kept and
 * continues, then reaches the treasure page and quits with saving.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs "continue" after a restart of the MIDlet, and command 42: save and end the MIDlet.
 */
public class GameRestartTest {
    @Test
    public void continueAfterARestartAndQuitAndSave() throws Exception {
        Phone.startKeepingRecords();
        assertTrue(Phone.waitFor("English"));
        // Fire steps on until the named text shows.
        Phone.pressUntil(Phone.FIRE, "Sound on");
        Phone.press(Phone.DOWN);
        Phone.pressUntil(Phone.FIRE, "New game");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 0"));
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, "Score 10");
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Resume"));
        // Down then fire picks the item below Resume, which leaves to the menu with the game
        // saved.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Continue"));
        // Keys go to restart as strings of their codes, mixed with the texts.
        String down = String.valueOf(Phone.DOWN), fire = String.valueOf(Phone.FIRE);
        assertTrue(Phone.restart("Sound on", down, fire, "Continue", fire, "Score 10", "Hall"));

        // four more coins: the treasure page, where 42 saves and ends the MIDlet
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 10"));
        // Two fire presses per coin, four coins.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitFor("Treasure!"));
        // Right moves the page on; the sleep lets it settle.
        Phone.press(Phone.RIGHT);
        Phone.sleep(600);
        assertTrue(Phone.waitFor("Quit and save"));
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        assertFalse(GameCanvas.inactive);
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.getMidlet()));
        // The save survives the MIDlet's end.
        assertTrue(GameEngine.hasSavedGame());
    }
}
