import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game rests on, with the game loop stopped and the test ticking the controller:
 * templates, param and timer opcodes, page jumps (0, 11, 18, 22, 44, timers), music (24), and the
 * saved record's round trip.
 */
public class GameRulesTest {
    static GameCanvas canvas;

    /**
     * With the loop stopped, time passes only as the test ticks.
     */
    static void tick(int ms) {
        GameController.update(ms);
    }

    /**
     * Press and release each get a tick, so the controller sees them as two events.
     */
    static void key(int code) {
        canvas.keyPressed(code);
        tick(10);
        canvas.keyReleased(code);
        tick(10);
    }

    /** Slides the hall's carousel on by n items. */
    static void slide(int n) {
        for (int i = 0; i < n; i++) {
            key(Phone.RIGHT);
            // 600 ms per item lets each slide finish before the next key.
            for (int t = 0; t < 6; t++) {
                tick(100);
            }
        }
    }

    static boolean shows(String text) {
        return Phone.shows(text);
    }

    /** A field of the game's that no screen shows. */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test(timeout = 60000)
    public void templatesParamsTimersJumpsAndTheSavedRecord() throws Exception {
        Phone.startQuietToMenu();
        canvas = Phone.canvas();
        GameCanvas.inactive = false;
        Phone.sleep(500);
        tick(0);
        key(Phone.FIRE);
        assertTrue(shows("Score 0"));
        // six params, two timers, the link property; an index past the end adds nothing
        assertEquals("000||01:29|00:05||http://localhost:7878/|", GameEngine.expandTemplate("/s0/s1/s5|/s6|/t0|/t1|/t2|/w0|/"));

        // 9, 10, 34, 35, 41 through the garden's coin
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("10 1 76 48 20", GameEngine.expandTemplate("/s0 /s1 /s2 /s3 /s4"));
        assertTrue(shows("Hall"));

        // the torch counts down by the ticks and jumps to its page when it runs out
        assertEquals("01:29", GameEngine.expandTemplate("/t0"));
        // 29 s of ticks take the torch from 01:29 to 01:00.
        tick(29000);
        assertEquals("01:00", GameEngine.expandTemplate("/t0"));
        // 61 s more runs past zero, 89 s in all; the next tick follows it running out.
        tick(61000);
        tick(10);
        assertTrue(shows("The torch burnt out."));
        assertEquals("a new torch", "01:29", GameEngine.expandTemplate("/t0"));
        key(Phone.FIRE);
        assertTrue("44: back to the page before", shows("Hall"));

        // 18: explore gives one of two pages
        slide(2);
        key(Phone.FIRE);
        assertTrue(shows("Nothing here.") || shows("Take the coin"));
        slide(1);
        key(Phone.FIRE);
        assertTrue(shows("Hall"));

        // 11 on the visits param, 22: each tower room once, then the tower is empty
        int[] sprites = new int[2];
        for (int visit = 0; visit < 3; visit++) {
            slide(3);
            key(Phone.FIRE);
            if (visit < 2) {
                // Pixel (120, 96) holds the room's sprite, telling the two rooms apart.
                sprites[visit] = Phone.screen()[96 * 240 + 120];
                assertTrue(shows("A coin!"));
            } else {
                assertTrue(shows("The tower is empty now."));
            }
            key(Phone.FIRE);
            assertTrue(shows("Hall"));
        }
        assertTrue("two different rooms", sprites[0] != sprites[1]);
        assertEquals("20", GameEngine.expandTemplate("/s0"));
        // 22 with both rooms visited stays on the page; 24 with a negative id stops the music
        GameEngine engine = (GameEngine) field(GameController.class, null, "gameView");
        // A command is an int array: the opcode first, then its arguments.
        engine.handleCommand((Page) field(GameEngine.class, engine, "gamePage"), new int[] {22, 7, 8});
        assertTrue(shows("Hall"));
        assertEquals(Boolean.TRUE, field(GameEngine.class, engine, "soundPending"));
        engine.handleCommand(null, new int[] {24, -1});
        assertEquals("not started again", Boolean.FALSE, field(GameEngine.class, engine, "soundPending"));

        // 44 from the garden, then 11 takes the treasure page once the score passes 40
        key(Phone.FIRE);
        slide(1);
        key(Phone.FIRE);
        assertTrue(shows("Hall"));
        for (int i = 0; i < 3; i++) {
            key(Phone.FIRE);
            key(Phone.FIRE);
        }
        assertTrue(shows("Treasure! You have 50"));

        // the saved record brings back page, params, timers and visited pages
        tick(5000);
        String timer = GameEngine.expandTemplate("/t0");
        // Pause, then down and fire, leaves to the menu, where Continue loads the saved record.
        key(Phone.SOFT_RIGHT);
        tick(10);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue(shows("Continue"));
        key(Phone.UP);
        key(Phone.FIRE);
        assertTrue(shows("Treasure! You have 50"));
        assertEquals(timer, GameEngine.expandTemplate("/t0"));
        assertEquals("50 4 172 57 44 2", GameEngine.expandTemplate("/s0 /s1 /s2 /s3 /s4 /s5"));

        // 12: game over, Continue is no longer offered
        key(Phone.FIRE);
        assertTrue(shows("New game"));
        assertFalse(shows("Continue"));
        assertFalse(GameEngine.hasSavedGame());
    }
}
