/*
 * Keeps one list of BucketStore entries for a Page: a fixed entry whose values always apply, plus
 * stepped entries of which one has the focus. Focus moves with wraparound and skips every entry
 * whose canStep(owner) is false, and each move restarts the horizontal text scroll. Value queries
 * combine the focused entry with the fixed one. paint lays the entries out as rows using the
 * owner's position, size and anchor values, draws a window of rows that keeps the focused one in
 * view, and sets the owner's scroll flags. The visible switch and the sum counter are static, so
 * every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListModel {

    private Page owner;
    private Vector items;
    private BucketStore fixedItem;
    /**
     * focusIndex -1 means no focus; a new instance starts at 0 with no entries, which is why the
     * value queries also check the entry count.
     */
    private int focusIndex, kind = -1, level = -1, type = 0, mode = 0;
    private boolean focused = false;
    /**
     * Horizontal offset of the focused entry's text when it is wider than the owner's maximum
     * width; drawItem advances it each frame.
     */
    private int scrollOffset = 0;
    private static boolean visible = true;
    private static int sum = 0;

    public ListModel(Page owner) {
        this.owner = owner;
        this.items = new Vector();
        this.fixedItem = new BucketStore();
    }

    public static void show() {
        visible = true;
    }

    public static void hide() {
        visible = false;
    }

    public static boolean isVisible() {
        return ListModel.visible;
    }

    public static void resetSum() {
        sum = 0;
    }

    public static void addToSum(int amount) {
        sum += amount;
    }

    public static int getSum() {
        return sum;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Counts entries of one value type in the fixed entry plus the focused entry, for example 2
     * fixed and 3 focused give 5.
     */
    public final int getValueCount(int valueType) {
        int total = this.fixedItem.getItemCount(valueType);
        if (this.focusIndex > -1 && this.items.size() > 0) {
            total += ((BucketStore) this.items.elementAt(this.focusIndex)).getItemCount(valueType);
        }
        return total;
    }

    /**
     * Counts only the focused entry's type 7 values, whatever argument is passed.
     */
    public final int getFixedCountPart(int ignored) {
        int fixedPart = 0;
        if (this.focusIndex > -1 && this.items.size() > 0) {
            fixedPart = fixedPart + ((BucketStore) this.items.elementAt(this.focusIndex)).getItemCount(7);
        }
        return fixedPart;
    }

    public final int getFixedTotal(int type) {
        return this.fixedItem.getItemCount(7);
    }

    /**
     * The focused entry's values come first, copied into a new Vector, and the fixed entry's
     * values are appended after them; with no focus the result holds only the fixed values.
     */
    public final Vector getValues(int valueType) {
        Vector result;
        if (this.items.size() > 0 && this.focusIndex >= 0) {
            result = ((BucketStore) this.items.elementAt(this.focusIndex)).copyItems(valueType);
        } else {
            result = new Vector();
        }
        for (int i = 0; i < this.fixedItem.getItemCount(valueType); i++) {
            result.addElement(this.fixedItem.getItem(valueType, i));
        }
        return result;
    }

    public final Vector getFixedValues(int i) {
        Vector fixed = new Vector();
        for (int i2 = 0; i2 < this.fixedItem.getItemCount(i); i2++) {
            fixed.addElement(this.fixedItem.getItem(i, i2));
        }
        return fixed;
    }

    public final Vector getSecondaryValues(int i) {
        Vector secondary;
        if (this.items.size() > 0 && this.focusIndex >= 0) {
            secondary = ((BucketStore) this.items.elementAt(this.focusIndex)).copyItems(i);
        } else {
            secondary = new Vector();
        }
        return secondary;
    }

    public final void setOwner(Page owner) {
        this.owner = owner;
    }

    public final Page getOwner() {
        return this.owner;
    }

    public final void setFixedItem(BucketStore fixedItem) {
        this.fixedItem = fixedItem;
    }

    /**
     * Returns the new entry count; focus goes to the first entry only when it was -1, as after
     * clearItems.
     */
    public final int addItem(BucketStore item) {
        this.items.addElement(item);
        if (this.focusIndex == -1) {
            this.focusIndex = 0;
        }
        return this.items.size();
    }

    /**
     * idx must not be negative; Vector.elementAt throws for that, while indexes past the end give
     * null.
     */
    public final BucketStore getItemAt(int idx) {
        if (idx < this.items.size()) {
            return (BucketStore) this.items.elementAt(idx);
        }
        return null;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.focusIndex = -1;
    }

    /**
     * Steps forward with wraparound to the next steppable entry. With 4 entries, focus on 2, entry
     * 3 not steppable and entry 0 steppable, focus becomes 0. Coming back round to the current
     * index means no other entry qualifies, and focus stays put with false returned.
     */
    public final boolean nextFocus() {
        if (this.focusIndex >= 0 && this.items.size() != 0) {
            int next = this.focusIndex;
            do {
                next++;
                if (next >= this.items.size()) {
                    next = 0;
                }
                if (next == this.focusIndex) {
                    return false;
                }
            } while (!((BucketStore) this.items.elementAt(next)).canStep(this.owner));
            this.focusIndex = next;
            this.scrollOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Same forward walk as nextFocus without moving the focus; when no other entry qualifies it
     * returns the focused entry itself.
     */
    public final BucketStore peekNext() {
        if (this.focusIndex >= 0 && this.items.size() != 0) {
            int next = this.focusIndex;
            do {
                next++;
                if (next >= this.items.size()) {
                    next = 0;
                }
                if (next == this.focusIndex) {
                    return (BucketStore) this.items.elementAt(this.focusIndex);
                }
            } while (!((BucketStore) this.items.elementAt(next)).canStep(this.owner));
            return (BucketStore) this.items.elementAt(next);
        }
        return null;
    }

    /**
     * Mirror of nextFocus, stepping downward and wrapping from index 0 to the last entry.
     */
    public final boolean previousFocus() {
        if (this.focusIndex >= 0 && this.items.size() != 0) {
            int prev = this.focusIndex;
            do {
                prev--;
                if (prev < 0) {
                    prev = this.items.size() - 1;
                }
                if (prev == this.focusIndex) {
                    return false;
                }
            } while (!((BucketStore) this.items.elementAt(prev)).canStep(this.owner));
            this.focusIndex = prev;
            this.scrollOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Mirror of peekNext for the backward walk.
     */
    public final BucketStore peekPrevious() {
        if (this.focusIndex >= 0 && this.items.size() != 0) {
            int prev = this.focusIndex;
            do {
                prev--;
                if (prev < 0) {
                    prev = this.items.size() - 1;
                }
                if (prev == this.focusIndex) {
                    return (BucketStore) this.items.elementAt(this.focusIndex);
                }
            } while (!((BucketStore) this.items.elementAt(prev)).canStep(this.owner));
            return (BucketStore) this.items.elementAt(prev);
        }
        return null;
    }

    /**
     * Starts the walk at 0, so the first step wraps to the last entry and the scan runs downward
     * from the end, stopping at the first steppable entry. With 5 entries, focus on 1 and entries
     * 4 and 3 not steppable, focus becomes 2; if focus is already on the last entry it returns
     * false at once.
     */
    public final boolean moveBack() {
        if (this.focusIndex >= 0 && this.items.size() != 0) {
            int prev = 0;
            do {
                prev--;
                if (prev < 0) {
                    prev = this.items.size() - 1;
                }
                if (prev == this.focusIndex) {
                    return false;
                }
            } while (!((BucketStore) this.items.elementAt(prev)).canStep(this.owner));
            this.focusIndex = prev;
            this.scrollOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Out of range focus is cleared to -1; an unsteppable focus moves forward, or is cleared when
     * nothing else can be stepped to.
     */
    public final void refocus() {
        this.scrollOffset = 0;
        if (this.focusIndex < 0) {
            return;
        }
        if (this.focusIndex >= this.items.size()) {
            this.focusIndex = -1;
            return;
        }
        if (!((BucketStore) this.items.elementAt(this.focusIndex)).canStep(this.owner) && !nextFocus()) {
            this.focusIndex = -1;
        }
    }

    public final void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
        this.scrollOffset = 0;
    }

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setType(int type) {
        this.type = 1;
    }

    public final int getType() {
        return this.type;
    }

    public final void setMode(int mode) {
        this.mode = 1;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * A type of 1 hands painting to the owner's view frame. Otherwise anchor bits from
     * owner.getTop() follow the Graphics constants: 1 centres x by half of getHeight(), 8 moves x
     * right by all of it, 2 centres the block in getLeft(), and 32 aligns it to the bottom;
     * getWidth() gives the starting y and getDepth() the row height.
     */
    public final void paint(Graphics g) {
        int col;
        if (this.type == 1) {
            this.owner.view.paint(g);
            return;
        }
        int rowHeight = this.owner.getDepth();
        int itemCount = countVisible();
        int baseX = this.owner.getOffset();
        if ((this.owner.getTop() & 1) != 0) {
            baseX += this.owner.getHeight() >> 1;
        } else if ((this.owner.getTop() & 8) != 0) {
            baseX += this.owner.getHeight();
        }
        int startY = this.owner.getWidth();
        int itemsPerRow = 0;
        // Smallest row count whose total height reaches getLeft(): 100 with rows of 16 gives 7,
        // since 7 * 16 = 112. getDepth() must be positive when getLeft() is.
        while (itemsPerRow * rowHeight < this.owner.getLeft()) {
            itemsPerRow++;
        }
        if (itemsPerRow > itemCount) {
            itemsPerRow = itemCount;
        }
        if ((this.owner.getTop() & 2) != 0) {
            // Vertical centring: with getLeft() 100 and 7 rows of 16, y moves by 50 - 56 = -6.
            startY += (this.owner.getLeft() >> 1) - ((rowHeight * itemsPerRow) >> 1);
        } else if ((this.owner.getTop() & 32) != 0) {
            startY += this.owner.getLeft() - (rowHeight * itemsPerRow);
        }
        // Centres the font in a row: a row of 16 and a font of 12 give (16 - 12 + 1) >> 1 = 2.
        int textTopInset = (this.owner.getDepth() - this.owner.renderer.getFont().getHeight() + 1) >> 1;
        int rowOffset = 0;
        col = 0;
        int itemIndex = 0;
        // Index of the first drawn entry, chosen so the focused one falls in the last visible row
        // when needed: focus 9 with 7 rows gives 3.
        while (this.focusIndex >= itemsPerRow + rowOffset) {
            rowOffset++;
        }
        for (int i = rowOffset; i < this.items.size(); i++) {
            int typeVal = ((BucketStore) this.items.elementAt(i)).getOffsetX();
            // Entries with visible set are measured from the owner's texts; the others are
            // measured by the renderer from their id.
            int textWidth = (!((BucketStore) this.items.elementAt(i)).visible) ? this.owner.renderer.measureItem(typeVal) : this.owner.renderer.measureText(this.owner.texts[typeVal]);
            int drawBase = baseX;
            // Shifts the icon position left by the width, capped at getMaxWidth(), by half for
            // centred rows and by all of it for right-aligned rows.
            if ((this.owner.getTop() & 1) != 0) {
                if (textWidth > this.owner.getMaxWidth()) {
                    drawBase -= this.owner.getMaxWidth() >> 1;
                } else {
                    drawBase -= textWidth >> 1;
                }
            } else if ((this.owner.getTop() & 8) != 0) {
                if (textWidth > this.owner.getMaxWidth()) {
                    drawBase -= this.owner.getMaxWidth();
                } else {
                    drawBase -= textWidth;
                }
            }
            // An active entry that is not paused and whose owner flag is unset takes no row:
            // subtracting rowHeight and decrementing itemIndex cancel the increments below, so no
            // gap is left and it does not count toward the window.
            if (((BucketStore) this.items.elementAt(i)).active) {
                boolean maybeHide, drawText;
                if (((BucketStore) this.items.elementAt(i)).paused) {
                    GameController.drawEdgeIcons(g, drawBase, startY, textWidth, i == this.focusIndex, GameController.isPaused());
                    maybeHide = this.owner.isFlagSet(((BucketStore) this.items.elementAt(i)).getOffsetY());
                    drawText = true;
                } else {
                    boolean focused = this.owner.isFlagSet(((BucketStore) this.items.elementAt(i)).getOffsetY());
                    if (focused) {
                        maybeHide = true;
                        GameController.drawEdgeIcons(g, drawBase, startY, textWidth, i == this.focusIndex, GameController.isPaused());
                        drawText = true;
                    } else {
                        maybeHide = false;
                        startY -= rowHeight;
                        drawText = false;
                        itemIndex--;
                    }
                }
                if (drawText) {
                    drawItem(g, baseX, startY + textTopInset, (BucketStore) this.items.elementAt(i), maybeHide, this.owner.getTop(), i == this.focusIndex, textWidth);
                }
            } else {
                GameController.drawEdgeIcons(g, drawBase, startY, textWidth, i == this.focusIndex, GameController.isPaused());
                drawItem(g, baseX, startY + textTopInset, (BucketStore) this.items.elementAt(i), true, this.owner.getTop(), i == this.focusIndex, textWidth);
            }
            startY += rowHeight;
            itemIndex++;
            if (itemIndex == itemsPerRow) {
                break;
            }
        }
        // Both scroll flags are set together whenever fewer rows were drawn than there are
        // steppable entries.
        if (itemIndex < itemCount) {
            this.owner.setScrollUp(true);
            this.owner.setScrollDown(true);
        } else {
            this.owner.setScrollUp(false);
            this.owner.setScrollDown(false);
        }
    }

    /**
     * Text wider than getMaxWidth() is clipped to a column of that width, 320 pixels tall from y
     * 0, and the focused entry scrolls left by step each frame. With width 80, max 50 and step 4
     * the offset runs 0, -4, ... until -84 passes 80, then jumps to 50 so the text comes back in
     * from the right.
     */
    private void drawItem(Graphics g, int posX, int posY, BucketStore item, boolean paintText, int alignFlags, boolean focused, int textWidth) {
        int prevClipX = 0, prevClipY = 0, prevClipW = 0, prevClipH = 0;
        if (textWidth > this.owner.getMaxWidth()) {
            prevClipX = g.getClipX();
            prevClipY = g.getClipY();
            prevClipW = g.getClipWidth();
            prevClipH = g.getClipHeight();

            // For right-aligned rows the text start is moved right by the overflow so its left
            // part shows first.
            if ((alignFlags & 8) != 0) {
                posX += textWidth - this.owner.getMaxWidth();
            }
            int clipX = posX;
            if ((alignFlags & 8) != 0) {
                clipX = posX - textWidth;
            } else if ((alignFlags & 1) != 0) {
                clipX = posX - (this.owner.getMaxWidth() >> 1);
                posX += (textWidth - this.owner.getMaxWidth()) >> 1;
            }

            g.setClip(clipX, 0, this.owner.getMaxWidth(), 320);
            if (focused) {
                // scroll the text that does not fit, at least one pixel per frame
                int step;
                // Scroll speed follows the frame time: 100 or more gives 4 pixels per frame.
                // Below that it is 4 * time / 100, with a minimum of 1, so 50 gives 2 and 10 gives
                // 1.
                if (GameController.getFrameTime() >= 100) {
                    step = 4;
                } else if (GameController.getFrameTime() <= 0 || (step = 4 * GameController.getFrameTime() / 100) < 1) {
                    step = 1;
                }
                scrollOffset -= step;
                if (0 - scrollOffset > textWidth) {
                    scrollOffset = this.owner.getMaxWidth();
                }
                posX += scrollOffset;
            }
        }
        // The font palette is switched per entry, to the aux mode for the focused one and the
        // anchor mode for others.
        if (focused) {
            this.owner.renderer.getFont().palette.set(GameController.auxMode);
        } else {
            this.owner.renderer.getFont().palette.set(GameController.anchorMode);
        }
        if (item.visible) {
            this.owner.renderer.drawText(g, this.owner.texts[item.getOffsetX()], posX, posY, alignFlags);
        } else {
            this.owner.renderer.drawText(g, this.owner.renderer.getString(item.getOffsetX()), posX, posY, alignFlags);
        }
        // When paintText is false a black outline of the full text width is drawn round the text,
        // using the same text source as above.
        if (!paintText) {
            g.setColor(0);
            int textH = this.owner.renderer.getFont().getHeight();
            if (item.visible) {
                g.drawRect(posX, posY, this.owner.renderer.measureText(this.owner.texts[item.getOffsetX()]), textH);
            } else {
                g.drawRect(posX, posY, this.owner.renderer.measureItem(item.getOffsetX()), textH);
            }
        }
        // The previous clip is restored only when it was saved above.
        if (textWidth > this.owner.getMaxWidth()) {
            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
    }

    /**
     * Counts the entries that canStep(owner) allows, which is the count paint uses to size the row
     * window.
     */
    public final int countVisible() {
        int n = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (getItemAt(i).canStep(this.owner)) {
                n++;
            }
        }
        return n;
    }
}
