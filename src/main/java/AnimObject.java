/*
 * Draws a widget's tile and edges and, when a string is chosen, that status-store string inside a
 * frame cut from the widget's bounds by layout. Save and load handle the text index after the base
 * fields, in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's plain text box: its tile and edges, and status-store string textIndex expanded by
 * GameEngine.expandTemplate, so that /s scores and /t timers show. The text sits in a frame inset
 * by the four values; -1 shows no text.
 */
public final class AnimObject extends Widget {
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private int insetBottom;
    private int alignment;
    /**
     * Negative means no text; 0 or more indexes the status store's strings.
     */
    private int textIndex = -1;
    /**
     * Created only by layout, so layout must run before a paint with a text index of 0 or more.
     */
    private Frame frame;

    public final int getKind() {
        return 2;
    }

    public final void onInit() {
    }

    public final void setInsetLeft(int v) {
        this.insetLeft = v;
    }

    public final void setInsetRight(int v) {
        this.insetRight = v;
    }

    public final void setInsetTop(int v) {
        this.insetTop = v;
    }

    public final void setInsetBottom(int v) {
        this.insetBottom = v;
    }

    public final void setAlignment(int v) {
        this.alignment = v;
    }

    public final void setTextIndex(int v) {
        this.textIndex = v;
    }

    /**
     * For example, a widget at x 10, width 100, with insets 4 left and 6 right, gives a frame at
     * 14 plus the align offset, 90 wide.
     */
    public final void layout() {
        this.frame = new Frame();
        this.frame.setX(this.getX() + this.getAlignOffsetX() + this.insetLeft);
        this.frame.setY(this.getY() + this.getAlignOffsetY() + this.insetTop);
        this.frame.setWidth(this.getWidth() - this.insetLeft - this.insetRight);
        this.frame.setHeight(this.getHeight() - this.insetTop - this.insetBottom);
        this.frame.setAlignment(this.alignment);
    }

    public final void paint(Graphics g, ListState s, SlotLoader loader) {
        drawTile(g, loader);
        drawEdges(g, loader);
        if (this.textIndex >= 0) {
            loader.applySlot(this.getSpacingX(), this.getSpacingY());
            this.frame.setRenderer(loader.getStatusStore());
            // The string is expanded again on every paint, so values such as timers stay current.
            this.frame.setText(GameEngine.expandTemplate(loader.getStatusStore().getString(this.textIndex)));
            this.frame.paint(g);
        }
    }

    public final boolean update(int delta, ListState s) {
        return false;
    }

    public final void save(DataOutputStream out) {
        saveBase(out);
        // A failed write is ignored.
        try {
            out.writeInt(this.textIndex);
        } catch (Exception e) {
        }
    }

    public final void load(DataInputStream in) {
        loadBase(in);
        try {
            this.textIndex = in.readInt();
        } catch (Exception e) {
        }
    }
}
