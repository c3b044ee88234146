/**
 * Holds a level model that widgets read while painting and updating, plus an integer state index;
 * reset sets the index to -1 and clears the level.
 */
public final class ListState {
    private int stateIndex;
    private ListModel level;

    public final void reset() {
        this.stateIndex = -1;
        this.level = null;
    }

    public final ListModel getLevel() {
        return this.level;
    }

    public final void setLevel(ListModel l) {
        this.level = l;
    }

    public final void setStateIndex(int i) {
        this.stateIndex = i;
    }

    public final int getStateIndex() {
        return this.stateIndex;
    }
}
