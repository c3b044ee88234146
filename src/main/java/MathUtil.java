/*
 * Collects static helpers: a shared seeded random source, a resource existence probe, gradient
 * fills drawn as one-pixel strips, integer percentage and RGB packing, and a minutes:seconds
 * formatter.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MathUtil {
    private static Random random = new Random();
    private static int red;
    private static int green;
    private static int blue;

    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

    public static int randomInRange(int min, int max) {
        // Both ends are inclusive: min 3 and max 5 take a remainder modulo 3, giving 3, 4 or 5.
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    public static boolean resourceExists(String path) {
        // The stream is opened only to test for the resource and is closed at once.
        InputStream in = GameCanvas.getMidlet().getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    public static void fillVerticalGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        int r1 = c1 >> 16 & 0xFF;
        int gr1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        int r2 = c2 >> 16 & 0xFF;
        int gr2 = c2 >> 8 & 0xFF;
        int b2 = c2 & 0xFF;
        for (int i = 0; i < h; i++) {
            // Each row blends by i/h, so the last row stops short of c2. Red from 0 to 255 over 4
            // rows gives 0, 63, 127 and 191.
            int dr = r1 + (r2 - r1) * i / h;
            int dg = gr1 + (gr2 - gr1) * i / h;
            int db = b1 + (b2 - b1) * i / h;
            g.setColor(dr, dg, db);
            g.fillRect(x, y + i, w, 1);
        }
    }

    public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        int r1 = c1 >> 16 & 0xFF;
        int gr1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        int r2 = c2 >> 16 & 0xFF;
        int gr2 = c2 >> 8 & 0xFF;
        int b2 = c2 & 0xFF;
        for (int i = 0; i < w; i++) {
            // The same blend is applied per column over w.
            int dr = r1 + (r2 - r1) * i / w;
            int dg = gr1 + (gr2 - gr1) * i / w;
            int db = b1 + (b2 - b1) * i / w;
            g.setColor(dr, dg, db);
            g.fillRect(x + i, y, 1, h);
        }
    }

    public static void fillPartialGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int fillPercent, int unused) {
        if (fillPercent > 100) {
            fillPercent = 100;
        }
        int r1 = c1 >> 16 & 0xFF;
        int gr1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        int r2 = c2 >> 16 & 0xFF;
        int gr2 = c2 >> 8 & 0xFF;
        int b2 = c2 & 0xFF;
        // Only the first fillPercent of the columns are drawn, yet the blend still runs over the
        // full width. So 40 percent of 50 columns draws 20 columns holding the first part of the
        // gradient.
        int limit = w * fillPercent / 100;
        for (int i = 0; i < limit; i++) {
            red = r1 + (r2 - r1) * i / w;
            green = gr1 + (gr2 - gr1) * i / w;
            blue = b1 + (b2 - b1) * i / w;
            // Negative channels are raised to 0; the static fields keep the last colour drawn.
            if (red < 0) {
                red = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            g.setColor(red, green, blue);
            g.fillRect(x + i, y, 1, h);
        }
    }

    public static int percentOf(int value, int percent) {
        // Truncates toward zero: 7 at 50 percent gives 3.
        return value * percent / 100;
    }

    public static int packRgb(int r, int g, int b) {
        int result = 0;
        // Components are expected in 0..255; larger ones spill into the neighbouring channel.
        result |= r << 16;
        result |= g << 8;
        result |= b;
        return result;
    }

    public static String formatTime(int milliseconds) {
        // 125000 ms becomes "02:05". Minutes are not wrapped, so 6000000 ms becomes "100:00".
        int totalSeconds = milliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String result = "";
        if (minutes < 10) {
            result = new StringBuffer().append(result).append('0').toString();
        }
        result = new StringBuffer().append(result).append(minutes).append(":").toString();
        if (seconds < 10) {
            result = new StringBuffer().append(result).append('0').toString();
        }
        result = new StringBuffer().append(result).append(seconds).toString();
        return result;
    }
}
