/**
 * Selects one of a sprite set's palettes; the colour of a font's text is its palette.
 */
public final class Palette {
    private final int count;
    private int current = 0;

    public Palette(int count) {
        this.count = count;
    }

    /**
     * Valid indices run from 0 to count - 1; set itself does not check.
     */
    public final boolean has(int index) {
        return index >= 0 && index < this.count;
    }

    public final void set(int index) {
        this.current = index;
    }

    public final int get() {
        return this.current;
    }
}
