import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs the real MIDlet in MicroEmulator in this JVM, presses keys on its canvas and
 * reads what it draws.
 */
public final class Phone {
    /**
     * Soft and navigation keys have negative codes; digit keys are passed as their characters,
     * which are the MIDP number-key codes ('0' is 48).
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The colours the game's font draws in; find maps them to palette entries 0, 1 and 4.
     */
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFE040, BLUE = 0x80C0FF;
    private static StatusRecord font;
    /**
     * Null until startKeepingRecords; restart passes it to the child JVM as user.home.
     */
    private static String home = null;

    static void start() {
        // The system class loader lets the test read and set the game's own statics, such as
        // GameCanvas.inactive.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/phonegame.jad", "GameMidlet"});
        // the canvas is hidden for a moment at first; the game loop then looks again after 500 ms
        sleep(700);
    }

    /** Starts on a first run: English, sound on, the main menu. */
    static void startToMenu() {
        start();
        toMenu();
    }

    static void toMenu() {
        org.junit.Assert.assertTrue(waitFor("English"));
        pressUntil(FIRE, "Sound on");
        pressUntil(FIRE, "New game");
    }

    /**
     * Starts with the sound off: this machine has no sound device, and the game, which starts its
     * music again in every frame that it is not playing, would take long frames that miss keys.
     */
    static void startQuietToMenu() {
        start();
        org.junit.Assert.assertTrue(waitFor("English"));
        pressUntil(FIRE, "Sound on");
        // Down moves from the highlighted "Sound on" to the choice below it before fire confirms.
        press(DOWN);
        pressUntil(FIRE, "New game");
    }

    /** Presses the key until the text shows: a press in the moment the game loop pauses is lost. */
    static void pressUntil(int key, String text) {
        // At most three presses, each followed by a wait of up to 3 seconds.
        for (int i = 0; i < 3; i++) {
            press(key);
            for (int t = 0; t < 30; t++) {
                if (shows(text)) {
                    return;
                }
                sleep(100);
            }
        }
        org.junit.Assert.fail(text);
    }

    /** Starts with record stores kept in files, so that restart can start the game again. */
    static void startKeepingRecords() throws java.io.IOException {
        home = java.nio.file.Files.createTempDirectory("phone").toString();
        // Set before the emulator starts, so the file record stores go under the temporary
        // directory and restart can find them.
        System.setProperty("user.home", home);
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", "src/main/jad/phonegame.jad", "GameMidlet"});
        sleep(700);
    }

    /**
     * Starts the game again in another JVM with the same record stores and runs the steps there: a
     * number presses that key, a text waits to be shown. True when every text showed.
     */
    static boolean restart(String... steps) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.awt.headless=true", "Phone"));
        cmd.addAll(java.util.Arrays.asList(steps));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new java.io.File(home, "restart.log")).start();
        return p.waitFor() == 0;
    }

    public static void main(String[] steps) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", "src/main/jad/phonegame.jad", "GameMidlet"});
        sleep(700);
        for (int i = 0; i < steps.length; i++) {
            // Numbers include negative key codes such as -5 for fire.
            if (steps[i].matches("-?[0-9]+")) {
                press(Integer.parseInt(steps[i]));
            } else if (!waitFor(steps[i])) {
                System.out.println("not shown: " + steps[i]);
                System.exit(1);
            }
        }
        System.exit(0);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(GameCanvas.getMidlet()).getCurrent();
    }

    /** Presses the digit keys one after the other, well within multi-tap's 500 ms; '>' is the right key. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            GameCanvas canvas = canvas();
            canvas.keyPressed(c == '>' ? RIGHT : c);
            sleep(60);
            canvas.keyReleased(c == '>' ? RIGHT : c);
            sleep(60);
        }
        // The last letter is committed only once multi-tap's 500 ms have passed without a key.
        sleep(600);
    }

    /**
     * Types a name in the open name panel, clearing and typing again when a key was lost: while
     * the panel is open the game loop lets go of the keys in every frame, and a key pressed in
     * that moment is dropped.
     */
    static void enterName(String keys, String name) {
        for (int i = 0; i < 5 && !name.equals(TextPanel.getCaption()); i++) {
            clearName();
            type(keys);
        }
        org.junit.Assert.assertEquals(name, TextPanel.getCaption());
    }

    static void clearName() {
        // No bound: this ends only when the caption is empty, so a lost press just costs another
        // round.
        while (TextPanel.getCaption().length() > 0) {
            press(SOFT_RIGHT);
        }
    }

    /** Slides a carousel on until the item shows in it, the slide (400 ms) over. */
    static void slideTo(String item) {
        for (int i = 0; i < 8 && !focused(item); i++) {
            press(RIGHT);
            // 600 ms is longer than the 400 ms slide, so focused() sees the item at rest.
            sleep(600);
        }
        org.junit.Assert.assertTrue(item, focused(item));
    }

    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int ms) {
        GameCanvas c = canvas();
        c.keyPressed(key);
        sleep(ms);
        c.keyReleased(key);
        // The pause after release keeps the next press from joining this one.
        sleep(150);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * What the game draws, drawn again into an image. While the game loop runs, it is drawn on
     * the phone's event thread between the game's own paints, which set the same font palette.
     */
    static int[] screen() {
        final Image img = Image.createImage(240, 320);
        // With inactive false, as PongRulesTest sets it, the test renders on its own thread.
        if (!GameCanvas.inactive) {
            GameController.render(img.getGraphics());
            return pixels(img);
        }
        final boolean[] done = {false};
        Display.getDisplay(GameCanvas.getMidlet()).callSerially(new Runnable() {
            public void run() {
                GameController.render(img.getGraphics());
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            // Waits at most 2 seconds; after that the image is returned as far as it was drawn.
            for (int i = 0; i < 20 && !done[0]; i++) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return pixels(img);
    }

    static int[] pixels(Image img) {
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so pixels compare with the 0xRRGGBB constants.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Where text drawn in the game's font and colour stands on the screen: {x, y}, or null. */
    static int[] find(String text, int colour) {
        return find(text, colour, screen());
    }

    static int[] find(String text, int colour, int[] screen) {
        if (font == null) {
            // The font is loaded once, on first use, and kept for every later search.
            font = new StatusRecord(GameCanvas.getMidlet(), "t.sts");
            font.setFont(new Slot(GameCanvas.getMidlet(), "qf0.sai", "qf0.sgs", 240, 320, null, null, false));
        }
        int w = font.measureText(text), h = font.getFont().getHeight();
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Magenta marks the pixels that are not glyph ink; the comparison below depends on this.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        // Any colour other than WHITE or YELLOW uses palette 4, the BLUE entry.
        font.getFont().palette.set(colour == WHITE ? 0 : colour == YELLOW ? 1 : 4);
        font.drawText(g, text, 0, 0, 0);
        int[] glyphs = new int[w * h];
        img.getRGB(glyphs, 0, w, 0, 0, w, h);
        // Tries every position, scanning rows from the top, and returns the first exact match.
        for (int y = 0; y + h <= 320; y++) {
            next:
            for (int x = 0; x + w <= 240; x++) {
                for (int i = 0; i < glyphs.length; i++) {
                    // glyph pixels in the colour, the pixels between them in another
                    if (((glyphs[i] & 0xFFFFFF) != 0xFF00FF) != (screen[(y + i / w) * 240 + x + i % w] == colour)) {
                        continue next;
                    }
                }
                return new int[] {x, y};
            }
        }
        return null;
    }

    static boolean shows(String text) {
        return shows(text, screen());
    }

    static boolean shows(String text, int[] screen) {
        return find(text, WHITE, screen) != null || find(text, YELLOW, screen) != null || find(text, BLUE, screen) != null;
    }

    static boolean focused(String text) {
        return find(text, YELLOW) != null;
    }

    /** Waits up to ten seconds for the text to show. */
    static boolean waitFor(String text) {
        for (int i = 0; i < 100; i++) {
            if (shows(text)) {
                return true;
            }
            sleep(100);
        }
        return false;
    }
}
