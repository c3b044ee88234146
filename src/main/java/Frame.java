/*
 * Lays out an array of text lines in a fixed box and keeps a vertical scroll offset for them.
 * setLines takes the lines as given, while setText splits a string with the renderer's splitLines
 * using a space and the box width. Both recompute the content height and decide whether scrolling
 * is on. setRenderer must be called before either, and the width and height setters before
 * setText, because splitting and the scroll decision read them. paint passes the lines, box and
 * offset to the renderer's drawLines, and the scroll methods move the offset and the scroll bar
 * thumb.
 */
import javax.microedition.lcdui.Graphics;

public final class Frame {
    private StatusRecord renderer = null;
    private String[] lines;
    /**
     * Zero at the top and negative below it; the scroll methods keep it between -(contentHeight -
     * height) and 0.
     */
    private int scrollPos = 0;
    private int lineCount;
    private int contentHeight;
    private int alignment;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean scrolls;
    private ScrollBar scrollBar;

    public Frame() {
        this.scrollBar = new ScrollBar();
        this.scrollBar.setBounds(160, this.y, 8, this.height);
    }

    public final void setRenderer(StatusRecord r) {
        this.renderer = r;
    }

    public final void setLines(String[] l) {
        this.lines = l;
        this.lineCount = this.lines.length;
        this.contentHeight = this.lineCount * this.renderer.getFont().getHeight();
        // One pixel is added to the line total, so 4 lines of a 12-pixel font give 49, which in a
        // 48-pixel box turns scrolling on.
        ++this.contentHeight;
        if (this.contentHeight > this.height) {
            this.scrolls = true;
            this.scrollBar.setThumbSize(ScrollBar.ratio(this.height, this.contentHeight));
        } else {
            this.scrolls = false;
            // Content that fits is always drawn from the top.
            this.scrollPos = 0;
        }
    }

    public final void setText(String s) {
        this.lines = this.renderer.splitLines(s, ' ', this.width);
        this.lineCount = this.lines.length;
        this.contentHeight = this.lineCount * this.renderer.getFont().getHeight();
        ++this.contentHeight;
        if (this.contentHeight > this.height) {
            this.scrolls = true;
            this.scrollBar.setThumbSize(ScrollBar.ratio(this.height, this.contentHeight));
        } else {
            this.scrolls = false;
            this.scrollPos = 0;
        }
    }

    public final int getContentHeight() {
        return this.contentHeight;
    }

    public final void setX(int v) {
        this.x = v;
    }

    public final void setY(int v) {
        this.y = v;
    }

    public final void setWidth(int v) {
        this.width = v;
    }

    public final void setHeight(int v) {
        this.height = v;
    }

    public final void setAlignment(int v) {
        this.alignment = v;
    }

    public final void setColor(int palette) {
        this.renderer.getFont().palette.set(palette);
    }

    public final void paint(Graphics g) {
        int oy = 0;
        if (!this.scrolls) {
            // Vertical alignment applies only when the text fits. Flag 2 centres it: a box of 60
            // and content of 25 give an offset of 17. Flag 0x20 aligns it to the bottom.
            if ((this.alignment & 2) != 0) {
                oy = this.height - this.contentHeight >> 1;
            } else if ((this.alignment & 0x20) != 0) {
                oy = this.height - this.contentHeight;
            }
        }
        this.renderer.drawLines(g, this.lines, this.x, this.y + oy, this.width, this.height, this.scrollPos, this.alignment);
    }

    public final void scrollUp(int s) {
        if (this.scrolls) {
            this.scrollPos += s;
            if (this.scrollPos > 0) {
                this.scrollPos = 0;
            }
            this.scrollBar.setThumbPosition(ScrollBar.ratio(0 - this.scrollPos, this.contentHeight));
        }
    }

    public final void scrollDown(int s) {
        if (this.scrolls) {
            this.scrollPos -= s;
            // With content 100 and a box of 60, the offset stops at -40.
            if (this.scrollPos < 0 - (this.contentHeight - this.height)) {
                this.scrollPos = 0 - (this.contentHeight - this.height);
            }
            this.scrollBar.setThumbPosition(ScrollBar.ratio(0 - this.scrollPos, this.contentHeight));
        }
    }

    public final void resetScroll() {
        this.scrollPos = 0;
    }

    public final boolean canScrollDown() {
        if (this.scrolls && this.scrollPos > 0 - (this.contentHeight - this.height)) {
            return true;
        }
        return false;
    }

    public final boolean canScrollUp() {
        if (this.scrolls && this.scrollPos < 0) {
            return true;
        }
        return false;
    }
}
