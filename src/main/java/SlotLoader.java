/*
 * Loads slot resources and status strings a piece at a time. initialize probes up to nine
 * .sai/.sgs pairs for each of the qf, qp, qb and qg families and sizes one array per family. Each
 * loadNext call then fills one entry, moving through f slots, the strings, b slots, g slots and p
 * slots in that order. The getters read those arrays, and applySlot and setLanguage use the string
 * store, so they belong after loading has passed the string step.
 */
import javax.microedition.midlet.MIDlet;

public final class SlotLoader {
    private MIDlet midlet;
    private int sizeX;
    private int sizeY;
    private int state = 0;
    private int ticks = 0;
    private Slot[] fSlots = null;
    private Slot[] bSlots = null;
    private Slot[] pSlots = null;
    private Slot[] gSlots = null;
    private StatusRecord statusStore = null;
    private int totalCount = 0;
    private int loadedCount = 0;
    private int cursor = 0;

    /**
     * Returns index 0 whatever the argument, and null before that slot is loaded or when no qf
     * pair exists, because the placeholder array then holds only null.
     */
    public final Slot getFirstFSlot(int variant) {
        if (fSlots != null && 0 < fSlots.length)
            return fSlots[0];
        return null;
    }

    /**
     * Out-of-range pages and families with no pairs both give null, so callers need no range
     * check; unloaded entries are null too.
     */
    public final Slot getBSlot(int page) {
        if (bSlots == null || page < 0 || page >= bSlots.length)
            return null;
        return bSlots[page];
    }

    public final Slot getPSlot(int page) {
        if (pSlots == null || page < 0 || page >= pSlots.length)
            return null;
        return pSlots[page];
    }

    public final Slot getGSlot(int page) {
        if (gSlots == null || page < 0 || page >= gSlots.length)
            return null;
        return gSlots[page];
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final StatusRecord getStatusStore() {
        return statusStore;
    }

    /**
     * The palette switches only when it has the value, but the font is handed to the string store
     * either way, so the f slot and statusStore must both be loaded.
     */
    public final void applySlot(int slotIndex, int value) {
        if (fSlots[slotIndex].palette.has(value))
            fSlots[slotIndex].palette.set(value);
        statusStore.setFont(fSlots[slotIndex]);
    }

    /**
     * totalCount starts at 1 for the strings and grows by one per pair found; each probe stops at
     * the first missing pair, so with qf0 and qf1 present and qf2 absent fSlots has length 2.
     */
    public final void initialize(MIDlet midlet, int width, int height,
                                 Slot loading) {
        this.midlet = midlet;
        sizeX = width;
        sizeY = height;
        state = 1;
        loadedCount = 0;
        cursor = 0;
        totalCount = 1;
        int i = 0;
        for (i = 0; i < 9; i++) {
            if (!MathUtil.resourceExists("qf" + i + ".sai") || !MathUtil.resourceExists("qf" + i + ".sgs"))
                break;
            totalCount++;
        }
        if (i > 0)
            fSlots = new Slot[i];
        else {
            // With no f pair, a one-entry null array stands in and loading starts straight at the
            // strings.
            fSlots = new Slot[1];
            fSlots[0] = null;
            state = 2;
        }
        for (i = 0; i < 9; i++) {
            if (!MathUtil.resourceExists("qp" + i + ".sai") || !MathUtil.resourceExists("qp" + i + ".sgs"))
                break;
            totalCount++;
        }
        // Other families stay null when their first pair is missing; loadNext and the getters
        // check for that.
        if (i > 0)
            pSlots = new Slot[i];
        for (i = 0; i < 9; i++) {
            if (!MathUtil.resourceExists("qb" + i + ".sai") || !MathUtil.resourceExists("qb" + i + ".sgs"))
                break;
            totalCount++;
        }
        if (i > 0)
            bSlots = new Slot[i];
        for (i = 0; i < 9; i++) {
            if (!MathUtil.resourceExists("qg" + i + ".sai") || !MathUtil.resourceExists("qg" + i + ".sgs"))
                break;
            totalCount++;
        }
        if (i > 0)
            gSlots = new Slot[i];
    }

    public final void tick() {
        ticks++;
    }

    public final int getTicks() {
        return ticks;
    }

    // Loads one item per call; returns true once everything is loaded
    public final boolean loadNext() {
        // A call that finds a family exhausted loads nothing, only resetting cursor and advancing
        // state. With two f slots, one b slot and no g or p slots, calls 1 to 7 return false and
        // call 8 returns true.
        switch (state) {
            case 1:
                if (fSlots != null && cursor < fSlots.length) {
                    fSlots[cursor] = new Slot(midlet, "qf" + cursor + ".sai",
                                              "qf" + cursor + ".sgs", sizeX, sizeY, null,
                                              null, GameCanvas.isLocked());
                    cursor++;
                    loadedCount++;
                    return false;
                } else {
                    cursor = 0;
                    state++;
                    return false;
                }
            case 2:
                // The strings are loaded once, in the saved language, before any b slot is
                // loaded.
                statusStore = new StatusRecord(midlet, "q.sts");
                statusStore.loadLanguage(midlet, "q.sts",
                                        GameController.getLanguage());
                loadedCount++;
                state++;
                return false;
            case 3:
                if (bSlots != null && cursor < bSlots.length) {
                    bSlots[cursor] = new Slot(midlet, "qb" + cursor + ".sai",
                                              "qb" + cursor + ".sgs", sizeX, sizeY, null,
                                              null, GameCanvas.isLocked());
                    cursor++;
                    loadedCount++;
                    return false;
                } else {
                    cursor = 0;
                    state++;
                    return false;
                }
            case 4:
                if (gSlots != null && cursor < gSlots.length) {
                    gSlots[cursor] = new Slot(midlet, "qg" + cursor + ".sai",
                                              "qg" + cursor + ".sgs", sizeX, sizeY, null,
                                              null, GameCanvas.isLocked());
                    cursor++;
                    loadedCount++;
                    return false;
                } else {
                    cursor = 0;
                    state++;
                    return false;
                }
            case 5:
                if (pSlots != null && cursor < pSlots.length) {
                    pSlots[cursor] = new Slot(midlet, "qp" + cursor + ".sai",
                                              "qp" + cursor + ".sgs", sizeX, sizeY, null,
                                              null, GameCanvas.isLocked());
                    cursor++;
                    loadedCount++;
                    return false;
                } else {
                    cursor = 0;
                    state++;
                }
                // The call that finds p exhausted moves state to 6 and returns true, and the
                // default case keeps returning true afterwards.
                return true;
            default:
                return true;
        }
    }

    /**
     * Loads only when the language changes; statusStore must already exist.
     */
    public final void setLanguage(int language) {
        // Repeated calls with the language already loaded do no work.
        if (statusStore.getLanguage() != language)
            statusStore.loadLanguage(midlet, "q.sts", language);
    }
}
