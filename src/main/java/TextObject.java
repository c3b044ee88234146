/*
 * Draws a widget either from a PNG resource or as one animated sprite frame, and saves and
 * restores its settings as a fixed record of bytes, a flag and an int. paint uses the raw widget
 * position, with no alignment offsets and no clip. Choosing a sprite discards any loaded image,
 * and load decodes the PNG again from its stored number.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextObject extends Widget {
    private int bankId = 0;
    private int palette = 0;
    private int spriteIndex = -1;
    private boolean hasImage = false;
    private int imageNumber = 0;
    private int imageAnchor = 0;
    private Image image = null;

    public final int getKind() {
        return 5;
    }

    public final void onInit() {
    }

    public final void paint(Graphics g, ListState s, SlotLoader loader) {
        // The stored anchor is passed straight to drawImage.
        if (this.hasImage && this.image != null) {
            g.drawImage(this.image, this.getX(), this.getY(), this.imageAnchor);
        } else {
            // A negative sprite index with no image draws nothing.
            if (this.spriteIndex < 0) {
                return;
            }
            Slot slot = loader.getBSlot(this.bankId);
            slot.draw(g, this.spriteIndex, this.getAnimTick(), this.palette, this.getX(), this.getY(), 0);
        }
    }

    public final boolean update(int delta, ListState s) {
        this.advanceAnimation(delta);
        return false;
    }

    /**
     * Any loaded image is dropped, so a sprite set after loadImage replaces the picture until
     * loadImage is called again.
     */
    public final void setSpriteIndex(int idx) {
        this.resetAnimation();
        this.spriteIndex = idx;
        this.image = null;
        this.hasImage = false;
    }

    public final void setBankId(int lv) {
        this.bankId = lv;
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final void save(DataOutputStream ds) {
        this.saveBase(ds);
        try {
            // These are written as single bytes, so only -128 to 127 round-trip through load's
            // signed reads.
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
        this.hasImage = false;
        try {
            int idx = ds.readByte();
            // setSpriteIndex clears the image here, so the flag read next alone decides whether
            // the PNG is decoded again.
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
        // Image 3 is read from "/3.png"; a missing resource makes createImage throw and leaves no
        // image.
        String path = new StringBuffer().append("/").append(imgIdx).append(".png").toString();
        InputStream in = null;
        try {
            this.image = null;
            GameCanvas.collectGarbage();
            in = GameCanvas.getMidlet().getClass().getResourceAsStream(path);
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
