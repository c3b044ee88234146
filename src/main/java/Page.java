/*
 * Loads a set of ListModel lists from a binary resource and keeps the shared data their painting
 * reads: a string table, a boolean flag table and layout values. load adds one list per column;
 * each list's first entry becomes its fixed entry and the rest become stepped entries, each
 * holding 8 buckets of value records. setCurrent picks the list whose values the query methods
 * return and that paint draws. The texts and flags arrays are sized by load from the largest ids
 * it reads, so setText, loadTexts and showText all depend on load having run first.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Page {

    /**
     * Supplies strings, the font and text measurement to this page and to ListModel painting.
     */
    public StatusRecord renderer;
    private Vector items;
    private ListModel currentPage;
    /**
     * Indexed by an entry's x id when its visible bit is set; setText writes without a bounds
     * check.
     */
    String texts[];
    /**
     * Indexed by an active entry's y id; ListModel.paint draws active entries only when their flag
     * is set unless they are paused.
     */
    private boolean flags[];
    Frame view = null;
    /**
     * Layout values read by ListModel.paint: offset is the base x, width the starting y, height
     * the span used for horizontal alignment, left the vertical span, top the anchor bits, depth
     * the row height and maxWidth the text clip width.
     */
    private int offset = 0;
    private int width = 0;
    private int height = 0;
    private int left = 0;
    private int top = 0;
    private int depth = 0;
    private int maxWidth;
    /**
     * Written by ListModel.paint after each frame it draws.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;

    public Page() {
        this.items = new Vector();
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final int getLeft() {
        return this.left;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final int getTop() {
        return this.top;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public final int getMaxWidth() {
        return this.maxWidth;
    }

    final void setScrollDown(boolean scrollDown) {
        this.scrollDown = scrollDown;
    }

    final void setScrollUp(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

    public final boolean canScrollDown() {
        return this.scrollDown;
    }

    public final boolean canScrollUp() {
        return this.scrollUp;
    }

    public final void paint(Graphics g) {
        if (this.currentPage != null) {
            this.currentPage.paint(g);
        }
    }

    public final ListModel getItem(int idx) {
        if (idx < this.items.size()) {
            return (ListModel) this.items.elementAt(idx);
        }
        return null;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Clears focus on every list and leaves the current list as it is.
     */
    public final void clearSelection() {
        for (int i = 0; i < this.items.size(); i++) {
            ((ListModel) this.items.elementAt(i)).setFocused(false);
        }
    }

    /**
     * Matches by identity and returns -1 when no list is current.
     */
    public final int indexOfCurrent() {
        if (this.currentPage != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.currentPage == ((ListModel) this.items.elementAt(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final ListModel getCurrent() {
        return this.currentPage;
    }

    /**
     * idx must be a valid list index. The list is refocused before being marked focused; focus
     * flags of other lists are left unchanged.
     */
    public final void setCurrent(int idx) {
        this.currentPage = (ListModel) this.items.elementAt(idx);
        this.currentPage.refocus();
        this.currentPage.setFocused(true);
    }

    public final Vector getValues(int kind) {
        if (this.currentPage != null) {
            return this.currentPage.getValues(kind);
        }
        return null;
    }

    /**
     * Always reads type 7 values of the fixed entry, whatever kind is passed; getTemporaryValues
     * does the same for the focused entry.
     */
    public final Vector getFixedValues(int kind) {
        if (this.currentPage != null) {
            return this.currentPage.getFixedValues(7);
        }
        return null;
    }

    public final Vector getTemporaryValues(int kind) {
        if (this.currentPage != null) {
            return this.currentPage.getSecondaryValues(7);
        }
        return null;
    }

    /**
     * A negative kind gives 0 without asking the list.
     */
    public final int countValues(int kind) {
        if (this.currentPage != null && kind >= 0) {
            return this.currentPage.getValueCount(kind);
        }
        return 0;
    }

    public final int getFixedCount() {
        if (this.currentPage != null) {
            return this.currentPage.getFixedTotal(7);
        }
        return 0;
    }

    public final int getOffsetCount() {
        if (this.currentPage != null) {
            return this.currentPage.getFixedCountPart(7);
        }
        return 0;
    }

    public final void setText(String text, int idx) {
        this.texts[idx] = text;
    }

    /**
     * A missing table or an index past the end gives false.
     */
    public final boolean isFlagSet(int idx) {
        if (this.flags != null && idx < this.flags.length) {
            return this.flags[idx];
        }
        return false;
    }

    public final void setFlag(int idx, boolean value) {
        if (this.flags != null && idx < this.flags.length) {
            this.flags[idx] = value;
        }
    }

    /**
     * Layout: 4 skipped bytes, a count of record keys, each key's short count, and a list count.
     * Each list has a kind byte, a level byte and an entry count; each entry has an x id, flag
     * bits (1 visible, 2 active, 4 paused), a y id only when active, then 8 buckets, each a count
     * followed by records of a key byte and that key's signed shorts. Any exception ends parsing
     * quietly, keeping lists already added, and leaves texts and flags null if it comes before
     * their allocation. Lists are appended, so lists from an earlier load remain.
     */
    public final void load(MIDlet midlet, String path) {
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        try {
            this.texts = null;
            this.flags = null;
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            int entryCount = stream.readUnsignedByte();
            int[] metaData = new int[entryCount];
            for (int idx = 0; idx < entryCount; idx++) {
                metaData[idx] = stream.readUnsignedByte();
            }
            int cols = stream.readUnsignedByte();
            int maxLen = 10;
            int maxIdx = 0;
            for (int c = 0; c < cols; c++) {
                ListModel list = new ListModel(this);
                this.items.addElement(list);
                list.setOwner(this);
                int i = this.items.size();
                list.setKind(stream.readByte());
                list.setLevel(stream.readByte());
                int itemCount = stream.readUnsignedByte();
                for (int p = 0; p < itemCount; p++) {
                    BucketStore item = new BucketStore();
                    int tw = stream.readUnsignedByte();
                    item.setOffsetX(tw);
                    byte flags = (byte) stream.readUnsignedByte();
                    if ((flags & 1) != 0) {
                        item.visible = true;
                    } else {
                        item.visible = false;
                    }
                    if ((flags & 2) != 0) {
                        item.active = true;
                    } else {
                        item.active = false;
                    }
                    if ((flags & 4) != 0) {
                        item.paused = true;
                    } else {
                        item.paused = false;
                    }
                    // The text table is sized from the largest visible x id, starting from 10,
                    // plus 2: a largest id of 14 gives 16 slots, and only small ids give 12.
                    if (item.visible && tw > maxLen) {
                        maxLen = tw;
                    }

                    if (item.active) {
                        int fl = stream.readUnsignedByte();
                        item.setOffsetY(fl);
                        if (fl > maxIdx) {
                            maxIdx = fl;
                        }
                    }
                    for (int b = 0; b < 8; b++) {
                        int n = stream.readUnsignedByte();
                        for (int s = 0; s < n; s++) {
                            int kh = stream.readUnsignedByte();
                            // A record stores its key followed by that key's values, so key 3 with
                            // two shorts becomes [3, s1, s2].
                            int[] values = new int[metaData[kh] + 1];
                            values[0] = kh;
                            for (int t = 0; t < metaData[kh]; t++) {
                                values[t + 1] = stream.readShort();
                            }
                            item.addItem(b, values);
                        }
                    }
                    if (p == 0) {
                        list.setFixedItem(item);
                    } else {
                        list.addItem(item);
                    }
                }
            }
            maxLen += 2;
            if (maxLen > 0) {
                this.texts = new String[maxLen];
            } else {
                this.texts = null;
            }
            // The flag table is sized from the largest active y id plus 2.
            maxIdx += 2;
            if (maxIdx > 0) {
                this.flags = new boolean[maxIdx];
            } else {
                this.flags = null;
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a record of the same shape as those load reads: head at index 0 followed by tailCount
     * zero slots.
     */
    public static int[] createIntArray(int head, int tailCount) {
        int[] array = new int[tailCount + 1];
        array[0] = head;
        return array;
    }

    /**
     * Must run before showText, which writes into this view; ListModel paints this view when its
     * type is 1.
     */
    public final void initView() {
        this.view = new Frame();
        this.view.setRenderer(renderer);
    }

    /**
     * The text comes from the loaded table when fromTexts is true, otherwise from the renderer by
     * the same index.
     */
    public final void showText(int idx, boolean fromTexts) {
        if (fromTexts) {
            this.view.setText(this.texts[idx]);
            return;
        }
        this.view.setText(renderer.getString(idx));
    }

    public final Frame getView() {
        return this.view;
    }

    /**
     * Copies every renderer string into the table by index; the table must already exist and have
     * at least renderer.getCount() slots.
     */
    public final void loadTexts() {
        if (renderer != null) {
            for (int i = 0; i < renderer.getCount(); i++) {
                setText(renderer.getString(i), i);
            }
        }
    }
}
