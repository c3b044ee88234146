/**
 * A text box's scroll bar: its bounds, and the thumb's size and position as percentages of the
 * content. Nothing draws it.
 */
public final class ScrollBar {
    private int x;
    private int y;
    private int width;
    private int height;
    private int thumbSize;
    private int thumbPosition;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setThumbSize(int percent) {
        this.thumbSize = percent;
    }

    public final void setThumbPosition(int percent) {
        this.thumbPosition = percent;
    }

    /**
     * For example, 50 of 200 gives 25.
     */
    public static int ratio(int part, int whole) {
        // Integer division rounds down, so 1 of 3 gives 33. whole must not be 0, and part * 100
        // must fit in an int.
        return part * 100 / whole;
    }
}
