import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PongGame.update's rules, on a match of the test's own with the game loop stopped: serve,
 * paddle speed and limits, paddle bounce, miss and score, game over, pause and quit.
 */
public class PongRulesTest {
    static GameCanvas canvas;
    static StatusRecord font;

    @BeforeClass
    public static void startAndStopTheLoop() {
        Phone.startToMenu();
        canvas = Phone.canvas();
        font = new StatusRecord(GameCanvas.getMidlet(), "t.sts");
        font.setFont(new Slot(GameCanvas.getMidlet(), "qf0.sai", "qf0.sgs", 240, 320, null, null, false));
        // From here the test calls update and render itself.
        GameCanvas.inactive = false;
        Phone.sleep(500);
        // the phone hid the ending MIDlet: one menu tick takes the pause off
        GameController.update(0);
        assertFalse(GameController.isPaused());
    }

    static PongGame match() {
        PongGame pong = new PongGame(font, 19, 20, 21, 22, 23, 24);
        // endRound puts a new match at its start message, where "Pong!" shows.
        pong.endRound();
        return pong;
    }

    static boolean press(PongGame pong, int key) {
        canvas.keyPressed(key);
        // True when the update leaves the match.
        boolean left = pong.update(100);
        canvas.keyReleased(key);
        return left;
    }

    static int[] screen(PongGame pong) {
        Image img = Image.createImage(240, 320);
        pong.render(img.getGraphics());
        return Phone.pixels(img);
    }

    static int[] ball(PongGame pong) {
        return PongTest.ball(screen(pong));
    }

    /** The left end of the player's paddle. */
    static int paddle(PongGame pong) {
        int[] screen = screen(pong);
        for (int x = 0; x < 240; x++) {
            // The player's paddle is found on row 283 by its colour 0x0000A0.
            if (screen[283 * 240 + x] == 0x0000A0) {
                return x;
            }
        }
        return -1;
    }

    static void serve(PongGame pong) {
        press(pong, Phone.FIRE);
        // The first fire leaves the start message for the score; the second serves.
        assertTrue(Phone.shows("0 : 0", screen(pong)));
        press(pong, Phone.FIRE);
    }

    @Test
    public void serveStartsFromTheCentreAtFullSpeed() {
        PongGame pong = match();
        assertTrue(Phone.shows("Pong!", screen(pong)));
        serve(pong);
        pong.update(100);
        int[] a = ball(pong);
        pong.update(100);
        int[] b = ball(pong);
        // After one 100 ms update the ball is still near the centre (120, 160).
        assertTrue(Math.abs(a[0] - 120) < 6 && Math.abs(a[1] - 160) < 25);
        // Full speed is about 21 px of vertical travel per 100 ms update, within 1 px.
        assertTrue(Math.abs(Math.abs(b[1] - a[1]) - 21) <= 1);
        // a frame that took no time
        pong.update(0);
    }

    @Test
    public void paddleAcceleratesSlowsAndStopsAtTheWall() {
        PongGame pong = match();
        serve(pong);
        // a key's acceleration takes effect from the next update on
        canvas.keyPressed(Phone.RIGHT);
        int x1 = tick(pong);
        int x2 = tick(pong);
        int x3 = tick(pong);
        assertTrue("accelerates", x2 > x1 && x3 - x2 > x2 - x1);
        canvas.keyReleased(Phone.RIGHT);
        int x4 = tick(pong);
        int x5 = tick(pong);
        int x6 = tick(pong);
        assertTrue("slides on, slower", x6 > x5 && x6 - x5 < x5 - x4);
        int x = x4;
        // The assignment inside the condition compares the previous position with the new one; the
        // loop stops when the paddle no longer moves, after at most 10 ticks.
        for (int i = 0; i < 10 && x != (x = tick(pong)); i++) {
        }
        assertEquals("friction stops it", x, tick(pong));
        canvas.keyPressed(Phone.RIGHT);
        int max = 0;
        for (int i = 0; i < 100 && max < 208; i++) {
            max = Math.max(max, tick(pong));
        }
        canvas.keyReleased(Phone.RIGHT);
        // The left end stops at 240 - 30 - 2 = 208, the value that also ends the loop above.
        assertEquals(240 - 30 - 2, max);
    }

    /** One update, serving again when a point was scored; gives the paddle's left end. */
    static int tick(PongGame pong) {
        pong.update(100);
        // No ball means a point was scored; fire serves again so the paddle keeps being measured
        // in play.
        if (ball(pong) == null) {
            press(pong, Phone.FIRE);
        }
        return paddle(pong);
    }

    @Test
    public void missesScoreAndTheMatchEndsAt21() {
        PongGame pong = match();
        serve(pong);
        boolean bounced = false;
        int points = 0;
        int lastY = 160;
        int lastDy = 0;
        // Holding left keeps the paddle away from the middle, so the player misses.
        canvas.keyPressed(Phone.LEFT);
        for (int i = 0; i < 5000 && !Phone.shows("0 : 21", screen(pong)); i++) {
            pong.update(100);
            int[] b = ball(pong);
            if (b == null) {
                // Only a new phone point is counted; the 21st ends the loop through its condition
                // instead.
                if (points < 20 && Phone.shows("0 : " + (points + 1), screen(pong))) {
                    points++;
                    assertFalse(pong.update(100));
                    canvas.keyReleased(Phone.LEFT);
                    press(pong, Phone.FIRE);
                    pong.update(100);
                    b = ball(pong);
                    assertTrue("the player missed and serves: the ball goes up", b[1] < 160);
                    canvas.keyPressed(Phone.LEFT);
                    lastY = b[1];
                }
                continue;
            }
            int dy = b[1] - lastY;
            // Rising and then falling in the top third (y < 80) counts as a return by the phone's
            // paddle.
            bounced |= lastDy < 0 && dy > 0 && b[1] < 80;
            lastDy = dy;
            lastY = b[1];
        }
        canvas.keyReleased(Phone.LEFT);
        assertTrue("the phone's paddle sends the ball back", bounced);
        assertTrue(Phone.shows("The phone wins.", screen(pong)));
        assertFalse(pong.update(100));
        assertTrue("fire leaves the finished match", press(pong, Phone.FIRE));
        pong.endRound();
        assertTrue("a finished match starts anew", Phone.shows("Pong!", screen(pong)));
    }

    @Test
    public void pauseResumesOrQuits() {
        PongGame pong = match();
        serve(pong);
        pong.update(100);
        canvas.keyPressed(Phone.RIGHT);
        // The right softkey pauses without leaving the match.
        assertFalse(press(pong, Phone.SOFT_RIGHT));
        assertTrue(Phone.shows("Paused.", screen(pong)));
        int x = tick(pong);
        assertEquals("nothing moves while paused", x, tick(pong));
        assertFalse(press(pong, Phone.SOFT_RIGHT));
        // pausing let go of the keys
        canvas.keyPressed(Phone.RIGHT);
        tick(pong);
        tick(pong);
        assertTrue(tick(pong) > x);
        canvas.keyReleased(Phone.RIGHT);
        // Pauses again, so that the left softkey acts on a paused match.
        press(pong, Phone.SOFT_RIGHT);
        assertTrue("the left softkey leaves the paused match", press(pong, Phone.SOFT_LEFT));
    }
}
