import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A sprite set with palettes. The .sai file holds the frames (a rectangle in the sheet and an
 * offset) and the animations (per step a frame and an offset); the .sgs file holds one sheet
 * image per palette. All numbers are shorts except the counts of the .sgs file.
 */
public final class Slot {
    public short[][] animFrames;
    public short[][] animOffsetsX;
    public short[][] animOffsetsY;
    public short[] frameOffsetsX;
    public short[] frameOffsetsY;
    public Palette palette;
    private short[][] frameRects;
    private Image[] sheets;
    private int lineHeight = 0;

    /**
     * The size, the two unused values and the lock flag are not needed to load the set.
     */
    public Slot(MIDlet midlet, String sai, String sgs, int width, int height, Object unusedA, Object unusedB, boolean locked) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(sai));
            int frames = in.readShort();
            this.frameRects = new short[frames][4];
            this.frameOffsetsX = new short[frames];
            this.frameOffsetsY = new short[frames];
            for (int f = 0; f < frames; f++) {
                for (int i = 0; i < 4; i++) {
                    // Rectangle order is x, y, width, height in the sheet, as drawRegion and
                    // partSize read it.
                    this.frameRects[f][i] = in.readShort();
                }
                this.frameOffsetsX[f] = in.readShort();
                this.frameOffsetsY[f] = in.readShort();
                // The tallest rectangle becomes the line height that getHeight gives fonts.
                if (this.frameRects[f][3] > this.lineHeight) {
                    this.lineHeight = this.frameRects[f][3];
                }
            }
            int anims = in.readShort();
            this.animFrames = new short[anims][];
            this.animOffsetsX = new short[anims][];
            this.animOffsetsY = new short[anims][];
            for (int a = 0; a < anims; a++) {
                // A step count may be 0; draw and partSize then return early instead of dividing
                // by it.
                int steps = in.readShort();
                this.animFrames[a] = new short[steps];
                this.animOffsetsX[a] = new short[steps];
                this.animOffsetsY[a] = new short[steps];
                for (int s = 0; s < steps; s++) {
                    this.animFrames[a][s] = in.readShort();
                    this.animOffsetsX[a][s] = in.readShort();
                    this.animOffsetsY[a][s] = in.readShort();
                }
            }
            in.close();
            in = new DataInputStream(midlet.getClass().getResourceAsStream(sgs));
            // The palette count is one unsigned byte, and each PNG comes after its int byte
            // length.
            this.sheets = new Image[in.readUnsignedByte()];
            for (int p = 0; p < this.sheets.length; p++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                this.sheets[p] = Image.createImage(png, 0, png.length);
            }
            in.close();
        } catch (Exception e) {
            // a set that does not load has no palettes
        }
        // Made after the try so a failed load still has a selector; its count is the sheet array
        // length, 0 if the array was never made.
        this.palette = new Palette(this.sheets == null ? 0 : this.sheets.length);
    }

    /**
     * Draws step tick % length of the animation with the given palette; an animation with no
     * steps draws nothing.
     */
    public final void draw(Graphics g, int anim, int tick, int pal, int x, int y, int transform) {
        int steps = this.animFrames[anim].length;
        if (steps == 0) {
            return;
        }
        // The step wraps with tick, so a counter that keeps growing loops the animation; tick must
        // not be negative.
        int s = tick % steps;
        short[] r = this.frameRects[this.animFrames[anim][s]];
        // The step's offset and the frame's own offset add up: step 3 and frame -1 move x by 2.
        x += this.animOffsetsX[anim][s] + this.frameOffsetsX[this.animFrames[anim][s]];
        y += this.animOffsetsY[anim][s] + this.frameOffsetsY[this.animFrames[anim][s]];
        // The offsets move the top-left corner; transform goes to drawRegion unchanged.
        g.drawRegion(this.sheets[pal], r[0], r[1], r[2], r[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like draw, with the palette that the selector holds.
     */
    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform) {
        draw(g, anim, frame, this.palette.get(), x, y, transform);
    }

    /**
     * The width of the frame that step frame % length shows; 0 for an animation with no steps.
     */
    public final int getPartWidth(int anim, int frame) {
        return partSize(anim, frame, 2);
    }

    public final int getPartHeight(int anim, int frame) {
        return partSize(anim, frame, 3);
    }

    private int partSize(int anim, int frame, int side) {
        int steps = this.animFrames[anim].length;
        if (steps == 0) {
            return 0;
        }
        return this.frameRects[this.animFrames[anim][frame % steps]][side];
    }

    /**
     * The tallest frame: a font's line height.
     */
    public final int getHeight() {
        return this.lineHeight;
    }
}
