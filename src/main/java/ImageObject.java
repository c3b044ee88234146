/*
 * Draws a widget either from a PNG resource or as one animated frame of a sprite bank, and saves
 * and restores its settings as a fixed record. paint works out the draw point from the widget
 * position and alignment flags. It brackets the draw with beginClip and endClip only when
 * isVisible is true. load reads the record in the order save wrote it and then decodes the PNG
 * again from its number, since the image itself is never stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that draws either a PNG loaded from the JAR or one sprite frame from a Slot bank. A
 * loaded image always wins over the sprite.
 */
public final class ImageObject extends Widget {
    private int bankId = 0;
    private int palette = 0;
    /**
     * A negative index means no sprite is drawn.
     */
    private int spriteIndex = -1;
    private boolean hasImage = false;
    private int imageNumber = 0;
    private int imageAnchor = 0;
    private Image image = null;

    public final int getKind() {
        return 1;
    }

    public final void onInit() {
    }

    public final void paint(Graphics g, ListState s, SlotLoader loader) {
        if (this.isVisible()) {
            this.beginClip(g);
        }
        int dx = this.getX();
        int dy = this.getY();
        // Flag 4 shifts by the alignment offset and flag 8 by the offset plus the width; 4 is
        // tested first and wins if both are set. Flags 0x10 and 0x20 do the same vertically.
        if ((this.getFlags() & 4) != 0) {
            dx += this.getAlignOffsetX();
        } else if ((this.getFlags() & 8) != 0) {
            dx += this.getAlignOffsetX() + this.getWidth();
        }
        if ((this.getFlags() & 0x10) != 0) {
            dy += this.getAlignOffsetY();
        } else if ((this.getFlags() & 0x20) != 0) {
            dy += this.getAlignOffsetY() + this.getHeight();
        }
        if (this.hasImage && this.image != null) {
            g.drawImage(this.image, dx, dy, this.imageAnchor);
        } else if (this.spriteIndex >= 0) {
            // With no image and a negative sprite index there is nothing to draw, but the clip is
            // still given back.
            Slot slot = loader.getPSlot(this.bankId);
            slot.draw(g, this.spriteIndex, this.getAnimTick(), this.palette, dx, dy, 0);
        }
        if (this.isVisible()) {
            this.endClip(g);
        }
    }

    public final boolean update(int delta, ListState s) {
        this.advanceAnimation(delta);
        return false;
    }

    public final void setBankId(int lv) {
        this.bankId = lv;
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final void setSpriteIndex(int lv) {
        this.spriteIndex = lv;
        // Restarts the animation whenever the sprite changes.
        this.resetAnimation();
    }

    public final void save(DataOutputStream ds) {
        this.saveBase(ds);
        try {
            // Each of these is written as one byte, so only values from -128 to 127 come back
            // unchanged through load, which reads signed bytes.
            ds.writeByte(this.spriteIndex);
            ds.writeByte(this.bankId);
            ds.writeByte(this.palette);
            ds.writeBoolean(this.hasImage);
            ds.writeByte(this.imageNumber);
            ds.writeInt(this.imageAnchor);
        } catch (Exception e) {
        }
    }

    public final void load(DataInputStream ds) {
        this.loadBase(ds);
        // On a read failure, load returns at once, keeping the fields read so far and decoding no
        // image.
        this.hasImage = false;
        try {
            int idx = ds.readByte();
            this.setSpriteIndex(idx);
            this.bankId = ds.readByte();
            this.palette = ds.readByte();
            this.hasImage = ds.readBoolean();
            this.imageNumber = ds.readByte();
            this.imageAnchor = ds.readInt();
        } catch (Exception e) {
            return;
        }
        if (this.hasImage) {
            this.loadImage(this.imageNumber, this.imageAnchor);
        }
    }

    public final void releaseImage() {
        this.image = null;
        this.hasImage = false;
    }

    public final void loadImage(int imgIdx, int anchorIdx) {
        if (imgIdx < 0) {
            this.image = null;
            this.hasImage = false;
            return;
        }
        // Image 7 is read from the resource "/7.png".
        String path = new StringBuffer().append("/").append(imgIdx).append(".png").toString();
        InputStream in = null;
        try {
            // The old image is dropped before the collectGarbage call and the new decode, so a
            // failure leaves no image.
            this.image = null;
            GameCanvas.collectGarbage();
            in = GameCanvas.getMidlet().getClass().getResourceAsStream(path);
            // A missing resource gives a null stream, which makes createImage throw. The catch
            // then clears the image, and the failing close in finally is swallowed.
            this.image = Image.createImage(in);
            this.imageNumber = imgIdx;
            this.imageAnchor = anchorIdx;
            this.hasImage = true;
        } catch (Exception e) {
            this.image = null;
            this.hasImage = false;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
