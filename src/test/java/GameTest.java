import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs "new game", "play", "pause" and "continue", through the menu with the game loop running.
 */
public class GameTest {
    /**
     * The screen is read row by row, 240 pixels wide.
     */
    static int at(int x, int y) {
        return Phone.screen()[y * 240 + x];
    }

    @Test
    public void newGamePlayPauseAndContinue() {
        Phone.startQuietToMenu();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 0"));
        // scene, item sprite, status line, carousel, message box, softkey icons
        assertTrue(Phone.waitFor("Garden") && Phone.waitFor("Hall") && Phone.waitFor("Torch 01:2"));
        assertEquals(0xFFD54F, at(120, 100));
        assertEquals("background colour", 0x141E3C, at(2, 165));
        int[] screen = Phone.screen();
        assertTrue(MenuTest.leftIcon(screen) && MenuTest.rightIcon(screen));
        // the carousel slides to the next item and runs its script: a random sprite
        Phone.press(Phone.RIGHT);
        // Waits out the slide before the caption and sprite are read.
        Phone.sleep(600);
        assertTrue(Phone.waitFor("Cellar"));
        // The script picks one of two sprites, so either colour passes.
        assertTrue(at(120, 96) == 0xB0BEC5 || at(120, 96) == 0xEEEEEE);
        Phone.press(Phone.LEFT);
        Phone.sleep(600);
        assertTrue(Phone.waitFor("Garden"));
        assertEquals("the garden's flower", 0xEC407A, at(120, 100));
        // garden: its scene and picture; taking the coin computes the params and goes back
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Take the coin"));
        assertEquals(0x8E24AA, at(100, 80));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 10"));
        assertTrue(Phone.waitFor("Hall"));
        // the cellar's list: header, selection moved by up/down, no background colour
        Phone.press(Phone.RIGHT);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Choose, then fire:"));
        // The list page leaves pixel (2, 165) without the game's background colour.
        assertTrue("no background colour", at(2, 165) != 0x141E3C);
        assertTrue(Phone.focused("Take the coin"));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.focused("Open the door"));
        // the trap's timer counts down and jumps when it runs out
        Phone.press(Phone.FIRE);
        // 00:0 matches any of the last ten seconds, whichever one the check catches.
        assertTrue(Phone.waitFor("A click... a trap! 00:0"));
        assertTrue(Phone.waitFor("The trap caught you"));
        Phone.press(Phone.FIRE);
        // The trap sends the game back to Score 0.
        assertTrue(Phone.waitFor("Score 0"));

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Resume"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Hall"));
        assertFalse(Phone.shows("Resume"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Resume"));
        // The item below Resume leaves to the menu, where Continue now shows.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Continue"));
        // Leaving through the pause menu must have saved the game.
        assertTrue(GameEngine.hasSavedGame());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Score 0"));
        assertTrue(Phone.waitFor("Hall"));
    }
}
