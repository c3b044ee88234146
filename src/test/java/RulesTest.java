import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu rests on: Page.load, the string tables and their font, sprite sets and
 * palettes; and where the game's pictures stand.
 */
public class RulesTest {
    static MIDlet midlet;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        midlet = GameCanvas.getMidlet();
    }

    @Test
    public void pageLoadReadsColumnsItemsFlagsAndScripts() {
        Page page = new Page();
        page.load(midlet, "m.smi");
        // m.smi holds 13 columns.
        assertEquals(13, page.getItemCount());
        // the first item of a column is its fixed item: main menu has seven items after it
        assertEquals(7, page.getItem(0).getItemCount());
        assertEquals(0, page.getItem(0).getKind());
        assertEquals(1, page.getItem(1).getLevel());
        // Continue waits for flag 4: focus skips it, until the flag is set
        page.setCurrent(0);
        // Focus starts on index 1 because Continue (index 0) cannot be stepped on.
        assertEquals(1, page.getCurrent().getFocusIndex());
        assertFalse(page.getItem(0).getItemAt(0).canStep(page));
        page.setFlag(4, true);
        assertTrue(page.getItem(0).getItemAt(0).canStep(page));
        // fire on Continue (command 10) and the column's down key (command 4)
        page.getCurrent().setFocusIndex(0);
        assertArrayEquals(new int[] {10}, (int[]) page.getValues(6).elementAt(0));
        assertArrayEquals(new int[] {4}, (int[]) page.getValues(5).elementAt(0));
        // the start-up script of column 12 carries its commands' arguments
        page.setCurrent(12);
        int[] panel = (int[]) page.getFixedValues(7).elementAt(1);
        assertEquals(27, panel[0]);
        assertEquals(27, panel.length);
        // a second load appends its columns
        page.load(midlet, "m.smi");
        // The second load gives 13 + 13 columns.
        assertEquals(26, page.getItemCount());
        // An empty page gives null for a missing column.
        assertNull(new Page().getItem(0));
    }

    @Test
    public void stringTablesSwitchLanguageAndWrapText() {
        StatusRecord strings = new StatusRecord(midlet, "t.sts");
        strings.setFont(new Slot(midlet, "qf0.sai", "qf0.sgs", 240, 320, null, null, false));
        assertEquals(2, strings.getCount());
        assertEquals(0, strings.getLanguage());
        assertEquals("New game", strings.getString(3));
        strings.loadLanguage(midlet, "t.sts", 1);
        assertEquals(1, strings.getLanguage());
        assertEquals("Neues Spiel", strings.getString(3));
        assertEquals("Deutsch", strings.getString(1));

        int space = strings.measureText(" ");
        int ab = strings.measureText("ab");
        // Widths add up with no spacing between glyphs, which makes the wrap widths below exact.
        assertEquals(strings.measureText("a") + strings.measureText("b"), ab);
        assertEquals(strings.measureText(strings.getString(3)), strings.measureItem(3));
        // The width fits exactly two "ab" and a space, so the third word wraps.
        assertArrayEquals(new String[] {"ab ab", "ab"}, strings.splitLines("ab ab ab", ' ', 2 * ab + space));
        // An empty line between two line breaks is kept as an empty string.
        assertArrayEquals(new String[] {"ab", "", "ab ab"}, strings.splitLines("ab\n\nab ab", ' ', 100));
        // A word wider than the limit stays whole on a line of its own.
        assertArrayEquals(new String[] {"abababab", "ab"}, strings.splitLines("abababab ab", ' ', ab));

        // anchors: 1 centres on x, 8 ends at x; the palette is the colour
        Image img = Image.createImage(100, 40);
        Graphics g = img.getGraphics();
        strings.getFont().palette.set(1);
        strings.drawText(g, "ab", 50, 0, 1);
        strings.drawText(g, "ab", 100, 20, 8);
        // ab >> 1 rounds down for an odd width.
        assertEquals(50 - (ab >> 1), leftmost(img, 0, Phone.YELLOW));
        assertEquals(100 - ab, leftmost(img, 20, Phone.YELLOW));
    }

    /** The first x of the text's colour in the rows from y on, found where the first glyph starts. */
    static int leftmost(Image img, int y, int colour) {
        // 18 rows are taken to cover one line of this font.
        int h = 18;
        int[] rgb = new int[img.getWidth() * h];
        img.getRGB(rgb, 0, img.getWidth(), 0, y, img.getWidth(), h);
        // 999 is beyond any image width; when no pixel matches, the result is 998.
        int min = 999;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                min = Math.min(min, i % img.getWidth());
            }
        }
        // the glyph "a" has one blank column before its ink
        return min - 1;
    }

    @Test
    public void spriteSetFramesAnimationsAndPalettes() {
        Slot tiles = new Slot(midlet, "qg0.sai", "qg0.sgs", 240, 320, 0, null, false);
        assertEquals(18, tiles.animFrames.length);
        assertEquals(16, tiles.getPartWidth(14, 0));
        assertEquals(24, tiles.getPartHeight(14, 3));
        assertEquals(0, tiles.getPartWidth(15, 0));
        assertTrue(tiles.palette.has(1));
        assertFalse(tiles.palette.has(2));
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        tiles.draw(g, 0, 7, 1, 0, 0, 0);
        tiles.palette.set(0);
        tiles.drawFrame(g, 0, 0, 20, 20, 0);
        // an animation without frames draws nothing
        tiles.draw(g, 15, 0, 0, 0, 20, 0);
        int[] rgb = new int[40 * 40];
        img.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        assertEquals(0x1E5A32, rgb[5 * 40 + 5] & 0xFFFFFF);
        assertEquals(0x203C78, rgb[25 * 40 + 25] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[25 * 40 + 5] & 0xFFFFFF);
        // the down arrow's step is drawn with its offset below the point
        Image arrow = Image.createImage(40, 40);
        tiles.draw(arrow.getGraphics(), 13, 0, 0, 20, 10, 0);
        arrow.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        // Drawn at y 10, the arrow shows at row 15, and row 5 above the point stays white.
        assertEquals(0x8FB4FF, rgb[15 * 40 + 20] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[5 * 40 + 20] & 0xFFFFFF);
    }

    @Test(timeout = 60000)
    public void gamePicturesStandInTheirBoxGiveTheClipBackAndTile() {
        SlotLoader loader = new SlotLoader();
        loader.initialize(midlet, 240, 320, null);
        // loadNext returns true once every set is loaded.
        while (!loader.loadNext()) {
        }
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        // flag 0x20: the image stands at y, in a box 40 wide and 20 high
        ImageObject picture = new ImageObject();
        picture.setFlags(0x20);
        picture.setY(100, 0);
        picture.setWidth(40, 0);
        picture.setHeight(20, 0);
        picture.loadImage(1, Graphics.TOP | Graphics.LEFT);
        picture.paint(g, null, loader);
        int[] rgb = Phone.pixels(img);
        // Row 99, just above the box at y 100, stays white; row 110, inside the box, is drawn.
        assertEquals(0xFFFFFF, rgb[99 * 240 + 10]);
        assertTrue(rgb[110 * 240 + 10] != 0xFFFFFF);
        // a shown picture with nothing to draw gives back the clip
        ImageObject empty = new ImageObject();
        empty.setWidth(40, 0);
        empty.setVisible(true);
        empty.paint(g, null, loader);
        // The clip is back to the full 320 rows.
        assertEquals(320, g.getClipHeight());
        // a tile part with no width tiles nothing, and the drawing ends within the timeout
        loader.getGSlot(0).animFrames[0] = loader.getGSlot(0).animFrames[15];
        picture.setDrawMode(2);
        picture.drawTile(g, loader);
    }
}
