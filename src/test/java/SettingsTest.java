import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job "settings": volume and vibration change their labels, are saved in the record store and
 * read back at the next start.
 */
public class SettingsTest {
    @Test
    public void volumeAndVibrationChangeTheirLabelsAndAreKept() throws Exception {
        // The record store must outlast the restart at the end.
        Phone.startKeepingRecords();
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Volume: 3"));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor("Volume: 4"));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor("Volume: Max"));
        // Five steps down from Max must reach Off, so the one RIGHT that follows leaves volume 1,
        // which the restart expects.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(Phone.waitFor("Volume: Off"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Vibration: Off"));
        Phone.press(Phone.SOFT_RIGHT);
        // Waiting for the menu before reading the record lets the read see the saved settings.
        assertTrue(Phone.waitFor("New game"));
        DataInputStream record = GameCanvas.loadRecord("Settings");
        assertTrue(record.readByte() == 20 && !record.readBoolean() && record.readByte() == 0);
        GameCanvas.closeRecordStore();
        // the sound question keeps a volume that is not 0
        assertTrue(Phone.restart("Sound on", String.valueOf(Phone.FIRE), "New game", String.valueOf(Phone.DOWN),
                String.valueOf(Phone.FIRE), "Volume: 1", "Vibration: Off"));
    }
}
