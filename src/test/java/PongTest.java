import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pong from the menu: start message (scrolled with up/down), serve, pause and resume, the phone's
 * pause, back to the menu and the offer to go on with the unfinished match or start a new one.
 */
public class PongTest {
    /**
     * The colour of the scroll arrow; RulesTest checks the same colour in the arrow sprite.
     */
    static final int ARROW = 0x8FB4FF;

    /** The ball's centre {x, y} from its black disc in the field, or null. */
    static int[] ball(int[] screen) {
        int n = 0, sx = 0, sy = 0;
        // Only the field is scanned: x from 4 to 235 and y from 40 to 279, so black outside it is
        // ignored.
        for (int y = 40; y < 280; y++) {
            for (int x = 4; x < 236; x++) {
                if (screen[y * 240 + x] == 0) {
                    n++;
                    sx += x;
                    sy += y;
                }
            }
        }
        // Fewer than 20 black pixels counts as no ball; the centre is the mean of the black
        // pixels.
        return n < 20 ? null : new int[] {sx / n, sy / n};
    }

    @Test
    public void pongFromTheMenu() {
        Phone.startToMenu();
        // Four steps down from New game reach the Pong item.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Pong!"));
        // Pixel (120, 268) in the arrow colour shows the box can scroll down.
        assertTrue("more text below the box", Phone.screen()[268 * 240 + 120] == ARROW);
        assertFalse(Phone.shows("wins."));
        Phone.hold(Phone.DOWN, 2500);
        assertTrue(Phone.waitFor("wins."));
        assertFalse(Phone.shows("Pong!"));
        Phone.hold(Phone.UP, 2500);
        assertTrue(Phone.waitFor("Pong!"));

        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("0 : 0"));
        // Fire is held while the screen is polled, up to 50 screens, until the ball appears.
        Phone.canvas().keyPressed(Phone.FIRE);
        int[] first = null;
        for (int i = 0; i < 50 && first == null; i++) {
            first = ball(Phone.screen());
        }
        Phone.canvas().keyReleased(Phone.FIRE);
        assertTrue("served from the centre", Math.abs(first[1] - 160) < 40);
        Phone.sleep(150);
        int[] later = ball(Phone.screen());
        // 150 ms later the ball is further from the centre row.
        assertTrue("towards one side", Math.abs(later[1] - 160) > Math.abs(first[1] - 160));

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor("Paused."));
        int[] screen = Phone.screen();
        assertTrue(MenuTest.leftIcon(screen) && MenuTest.rightIcon(screen));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(300);
        assertFalse(Phone.shows("Paused."));

        // Called directly, as the phone does when something covers the MIDlet.
        Phone.canvas().hideNotify();
        assertTrue(Phone.waitFor("The phone paused"));
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertFalse(Phone.shows("The phone paused"));

        // the paddle leaves the middle, where the serves go, so the player misses
        Phone.hold(Phone.LEFT, 1500);
        String score = null;
        for (int i = 0; i < 300 && score == null; i++) {
            screen = Phone.screen();
            score = Phone.shows("1 : 0", screen) ? "1 : 0" : Phone.shows("0 : 1", screen) ? "0 : 1" : null;
        }
        assertTrue(score != null);
        // Pauses, then the left softkey leaves the match for the menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("New game"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("An unfinished match"));
        Phone.press(Phone.FIRE);
        assertTrue("fire goes on with the match", Phone.waitFor(score));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("New game"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("An unfinished match"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the right softkey starts a new match", Phone.waitFor("Pong!"));
    }
}
