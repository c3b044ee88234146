/*
 * Shows the text of a level's focused item inside a box, scrolls it with keys, and animates a
 * sideways slide when the focus moves to a neighbouring item. layout builds two frames with
 * identical bounds: the primary frame shows the focused text and the secondary frame shows the
 * incoming text during a slide. startSlide records the direction, distance and incoming string
 * index and switches to phase 1. update then moves slideX over 400 ms and, at the end, shifts the
 * focus and returns to phase 0. paint draws arrows only in phase 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SoundObject extends Widget {
    /**
     * 0 lets keys scroll the text; 1 runs the slide.
     */
    private int phase = 0;
    private Frame primaryText;
    private Frame secondaryText;
    private int offsetX;
    private int offsetRight;
    private int offsetY;
    private int offsetBottom;
    private int alignment;
    private int slideY;
    private int slideX;
    private int elapsed = 0;
    /**
     * The signed distance slideX reaches after 400 ms; it is positive for a slide started with
     * goingLeft false.
     */
    private int slideDistance;
    /**
     * String index of the incoming item, looked up in the status store.
     */
    private int targetIndex;
    private boolean reverse;
    private boolean showLeftArrow = false;
    private boolean showRightArrow = false;
    private boolean showUpArrow = false;
    private boolean showDownArrow = false;

    public final int getKind() {
        return 3;
    }

    /**
     * Must run before onInit or paint, which dereference both frames. Both frames get the same
     * bounds and alignment.
     */
    public final void layout() {
        this.phase = 0;
        this.slideX = 0;
        this.slideY = 0;
        this.primaryText = new Frame();
        this.primaryText.setX(this.getX() + this.getAlignOffsetX() + this.offsetX);
        this.primaryText.setY(this.getY() + this.getAlignOffsetY() + this.offsetY);
        this.primaryText.setWidth(this.getWidth() - this.offsetX - this.offsetRight);
        this.primaryText.setHeight(this.getHeight() - this.offsetY - this.offsetBottom);
        this.primaryText.setAlignment(this.alignment);
        this.secondaryText = new Frame();
        this.secondaryText.setX(this.getX() + this.getAlignOffsetX() + this.offsetX);
        this.secondaryText.setY(this.getY() + this.getAlignOffsetY() + this.offsetY);
        this.secondaryText.setWidth(this.getWidth() - this.offsetX - this.offsetRight);
        this.secondaryText.setHeight(this.getHeight() - this.offsetY - this.offsetBottom);
        this.secondaryText.setAlignment(this.alignment);
    }

    public final void onInit() {
        this.primaryText.resetScroll();
        this.secondaryText.resetScroll();
        this.slideY = 0;
    }

    public final void paint(Graphics g, ListState s, SlotLoader loader) {
        ListModel currentLevel;
        // Nothing is drawn when there is no level or the level has no items.
        if (s.getLevel() != null && s.getLevel().getItemCount() > 0) {
            drawTile(g, loader);
            loader.applySlot(this.getSpacingX(), this.getSpacingY());
            currentLevel = s.getLevel();
            if (currentLevel.getFocusIndex() >= 0) {
                this.primaryText.setRenderer(loader.getStatusStore());
                // The position and text are set again on every paint, so slideX takes effect and
                // the focused item's getOffsetX value selects the string.
                this.primaryText.setX(this.getX() + this.getAlignOffsetX() + this.offsetX + this.slideX);
                this.primaryText.setText(loader.getStatusStore().getString(currentLevel.getItemAt(currentLevel.getFocusIndex()).getOffsetX()));
                this.primaryText.paint(g);
                if (phase == 1) {
                    // the incoming text slides in from one screen width away
                    this.secondaryText.setRenderer(loader.getStatusStore());
                    if (!reverse) {
                        // With the box starting at x 20, slideDistance is 220. The focused text
                        // moves from 20 to 240 while the incoming text, 240 to its left, moves
                        // from -220 to 0.
                        this.secondaryText.setX(this.getX() + this.getAlignOffsetX() + this.offsetX + this.slideX - 240);
                        this.secondaryText.setText(loader.getStatusStore().getString(targetIndex));
                    } else {
                        this.secondaryText.setX(this.getX() + this.getAlignOffsetX() + this.offsetX + this.slideX + 240);
                        this.secondaryText.setText(loader.getStatusStore().getString(targetIndex));
                    }
                    this.secondaryText.paint(g);
                    drawEdges(g, loader);
                } else {
                    drawEdges(g, loader);
                    // Side arrows appear only when there is more than one item; the up and down
                    // arrows follow the primary frame's scroll state.
                    if (s.getLevel().getItemCount() > 1) {
                        this.showLeftArrow = true;
                        this.showRightArrow = true;
                    } else {
                        this.showLeftArrow = false;
                        this.showRightArrow = false;
                    }
                    this.showUpArrow = this.primaryText.canScrollUp();
                    this.showDownArrow = this.primaryText.canScrollDown();
                    if (this.showLeftArrow) {
                        int ax = this.getX() + this.getAlignOffsetX();
                        int ay = this.getY() + this.getAlignOffsetY() + (this.getHeight() >> 1);
                        // Frames 10 to 13 of the tile slot are drawn at the midpoints of the left,
                        // right, top and bottom edges.
                        loader.getGSlot(this.getTileIndex()).draw(g, 10, loader.getTicks(), this.getTileStyle(), ax, ay, 0);
                    }
                    if (this.showRightArrow) {
                        int ax = this.getX() + this.getAlignOffsetX() + this.getWidth() - 1;
                        int ay = this.getY() + this.getAlignOffsetY() + (this.getHeight() >> 1);
                        loader.getGSlot(this.getTileIndex()).draw(g, 11, loader.getTicks(), this.getTileStyle(), ax, ay, 0);
                    }
                    if (this.showUpArrow) {
                        int ax = this.getX() + this.getAlignOffsetX() + (this.getWidth() >> 1);
                        int ay = this.getY() + this.getAlignOffsetY();
                        loader.getGSlot(this.getTileIndex()).draw(g, 12, loader.getTicks(), this.getTileStyle(), ax, ay, 0);
                    }
                    if (this.showDownArrow) {
                        int ax = this.getX() + this.getAlignOffsetX() + (this.getWidth() >> 1);
                        int ay = this.getY() + this.getAlignOffsetY() + this.getHeight() - 1;
                        loader.getGSlot(this.getTileIndex()).draw(g, 13, loader.getTicks(), this.getTileStyle(), ax, ay, 0);
                    }
                }
            }
        }
    }

    public final boolean update(int delta, ListState s) {
        switch (phase) {
            case 0:
                // In phase 0, key 2 scrolls down and key 1 scrolls up, by 5 pixels on each update
                // that finds the key held.
                if (GameCanvas.isKeyDown(2)) {
                    primaryText.scrollDown(5);
                } else if (GameCanvas.isKeyDown(1)) {
                    this.primaryText.scrollUp(5);
                }
                return false;
            case 1:
                // Completion is checked before elapsed grows, so the slide ends one update after
                // passing 400 ms, and slideX may overshoot slideDistance on that last step.
                if (this.elapsed > 400) {
                    this.slideX = 0;
                    this.slideY = 0;
                    this.primaryText.resetScroll();
                    if (this.reverse) {
                        // A slide started with goingLeft moves the focus to the next item,
                        // otherwise to the previous one; runAltEntries runs only when the focus
                        // call returns true.
                        if (s.getLevel().nextFocus()) {
                            GameController.runAltEntries(s.getLevel().getOwner());
                        }
                    } else if (s.getLevel().previousFocus()) {
                        GameController.runAltEntries(s.getLevel().getOwner());
                    }
                    this.phase = 0;
                    return true;
                }
                this.elapsed += delta;
                // The slide is linear: 200 ms into a 220-pixel slide gives 110.
                this.slideX = (this.elapsed * this.slideDistance) / 400;
                return true;
            default:
                return false;
        }
    }

    /**
     * Neither save nor load touches the stream, so nothing about this widget is stored.
     */
    public final void save(DataOutputStream ds) {
    }

    public final void load(DataInputStream ds) {
    }

    public final void startSlide(boolean goingLeft, ListState s) {
        this.reverse = goingLeft;
        if (goingLeft) {
            // The distance spans from the box's left edge to x 240. The incoming text index comes
            // from the neighbour's getOffsetX, just as paint reads the focused item's.
            this.slideDistance = -(240 - this.getX() - this.getAlignOffsetX() - this.offsetX);
            this.targetIndex = s.getLevel().peekNext().getOffsetX();
        } else {
            this.slideDistance = 240 - this.getX() - this.getAlignOffsetX() - this.offsetX;
            this.targetIndex = s.getLevel().peekPrevious().getOffsetX();
        }
        this.elapsed = 0;
        this.slideX = 0;
        this.phase = 1;
    }

    public final void setOffsetX(int lv) {
        this.offsetX = lv;
    }

    public final void setOffsetRight(int lv) {
        this.offsetRight = lv;
    }

    public final void setOffsetY(int lv) {
        this.offsetY = lv;
    }

    public final void setOffsetBottom(int lv) {
        this.offsetBottom = lv;
    }

    public final void setAlignment(int lv) {
        this.alignment = lv;
    }
}
