/*
 * Runs a scripted game as a state machine over two pages loaded from resources: a menu page whose
 * commands build the widget list, and a game page whose commands move between entries, change
 * integer parameters, run countdown timers, play sounds and send results. After the constructor
 * and init, update is called once per frame with the elapsed time. State 0 loads the pages over
 * two frames, startGame or restartGame builds the widgets in state 2, and play then runs in state
 * 3, with states 4 and 5 waiting on outgoing requests. handleCommand receives each command array
 * and acts only in states 2 and 3. The widget list, the static parameter and timer vectors and
 * renderState are shared by every path, and saveState and restoreState write and read them in one
 * fixed order under the record "game".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {
    /**
     * Static, so the static helpers can reach the MIDlet; a later instance replaces the value for
     * all of them.
     */
    private static MIDlet midlet;
    /**
     * Becomes true only on the second loading step of state 0, after both pages exist, so callers
     * can tell that startGame may run.
     */
    private static boolean ready = false;
    
    /**
     * Counts the loading steps of state 0 so each page is built on its own frame; init puts it
     * back to 0.
     */
    private static int stepIndex = 0;
    /**
     * Gathers elapsed time so host.tick runs about once per 100 units rather than once per frame.
     */
    private int timer = 0;
    /**
     * Holds the current mode: 0 loading pages, 1 polling host.loadNext, 2 building widgets from
     * the menu page, 3 playing, 4 waiting on pendingRequest, 5 waiting on resultRequest; paint,
     * update and handleCommand all switch on it.
     */
    private int state;
    /**
     * True only while restartGame replays the game page, so that page jumps made during the replay
     * skip saveState and leave the record intact until restoreState has read it.
     */
    private boolean resuming = false;
    /**
     * soundType, soundName and soundPending remember the looping sound set by command 24, so state
     * 3 can start it again once playback stops.
     */
    private int soundType;
    private String soundName;
    private boolean soundPending = false;
    /**
     * Read by state 3 before the key with code 128 may call enterPause; set by command 43 and kept
     * in the saved record.
     */
    private boolean musicOn = true;
    /**
     * Number of Q_WAP_ properties loadWapProps reads; it must stay no larger than the length of
     * wapProps.
     */
    private static int slotCount = 10;
    /**
     * Property texts read once by loadWapProps and put into text by the /w0 to /w9 codes of
     * expandTemplate.
     */
    private static String[] wapProps = new String[10];
    private SlotLoader host = null;
    private Page gamePage = null;
    private Page menuPage = null;
    /**
     * Widgets in the order the menu page created them. Commands 27 to 29 index it directly, the
     * find helpers count within one kind, and saveState and restoreState go through it in this
     * order, so the order must not change between a save and its restore.
     */
    private java.util.Vector objects;
    private int bgColor;
    /**
     * When true, paint fills the screen with bgColor before drawing the widgets in state 3;
     * commands 37 and 38 switch it.
     */
    private boolean bgFilled;
    private ListState renderState;
    /**
     * intParams and enabledFlags are parallel: command 8 adds one element to each and
     * clearIntParams empties both, so an index means the same parameter in both.
     */
    private static java.util.Vector intParams;      // Vector<Integer>
    private static java.util.Vector enabledFlags;  // Vector<Boolean>
    /**
     * The four timer vectors are parallel and grow together through command 30: start value,
     * remaining value, target page index and whether the countdown is running.
     */
    private static java.util.Vector baseTimes;     // Vector<Integer>
    private static java.util.Vector timers;        // Vector<Integer>
    private static java.util.Vector targetIds;     // Vector<Integer>
    private static java.util.Vector activeFlags;   // Vector<Boolean>
    /**
     * Index of the page left by the last jump; command 44 goes back to it, and it is saved and
     * restored with the rest of the state.
     */
    private int pageIndex = 0;
    /**
     * Set by command 6 while the menu page builds widgets; after that, saveState writes nothing
     * and restoreState returns at once.
     */
    private boolean persistDisabled = false;
    /**
     * sentPage and unsentPage are the page indexes state 4 moves to when pendingRequest reports
     * success or failure.
     */
    private int sentPage;
    private int unsentPage;
    private String wmaHeader;
    private String wmaText;
    /**
     * Static, unlike resultRequest; state 4 polls it every frame and sets it to null only after a
     * success.
     */
    private static HttpRequest pendingRequest;
    private ResultRequest resultRequest = null;
    /**
     * acceptedPage and fallbackIndex are the page indexes state 5 moves to for the two end states
     * of resultRequest.
     */
    private int acceptedPage;
    private int fallbackIndex;

    /**
     * Stores the MIDlet only; nothing else can run until init has created the vectors.
     */
    public GameEngine(MIDlet midlet1) {
        midlet = midlet1;
        ready = false;
    }

    /**
     * Must be called before update, paint or any command, because every vector used later is
     * created here. The static vectors are created again, so anything a previous instance
     * registered is dropped. State 0 and step 0 make the next update calls load the pages.
     */
    public final void init(SlotLoader slotloader) {
        host = slotloader;
        objects = new java.util.Vector();
        renderState = new ListState();
        intParams = new java.util.Vector();
        enabledFlags = new java.util.Vector();
        baseTimes = new java.util.Vector();
        timers = new java.util.Vector();
        targetIds = new java.util.Vector();
        activeFlags = new java.util.Vector();
        loadWapProps();
        stepIndex = 0;
        state = 0;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Only states 3 and 5 draw; the other states leave the screen as it was.
     */
    public final void paint(Graphics graphics) {
        switch(state) {
        case 0: // '\0'
            return;

        case 1: // '\001'
            return;

        case 3: // '\003'
            // The fill uses a fixed 240 by 320 area, the same screen size commands 29 and the
            // state 5 fill take for granted.
            if (bgFilled) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 240, 320);
            }
            paintObjects(graphics);
            return;

        case 5: // '\005'
            // Colour 0 gives a black screen while state 5 waits on the upload; break falls through
            // to the fillRect below the switch.
            graphics.setColor(0);
            break;

        case 4: // '\004'
        default:
            return;
        }
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Builds a new game: in state 2 the menu page commands create the widgets, then in state 3 the
     * parameters and timers are cleared before the game page runs, so commands 8 and 30 on its
     * first entry register them from index 0. Both pages must already be loaded by update in state
     * 0.
     */
    public final void startGame() {
        state = 2;
        // Widgets from an earlier game are dropped before the menu page adds new ones, so the find
        // helpers count only widgets of this game.
        objects.removeAllElements();
        GameCanvas.collectGarbage();
        host.setLanguage(GameController.getLanguage());
        menuPage.setCurrent(0);
        GameController.runEntries(menuPage);
        state = 3;
        // Cleared after the widgets exist and before the game page runs, so any parameter or timer
        // left from a game the player abandoned cannot leak into the new one.
        renderState.reset();
        clearIntParams();
        clearTimers();
        gamePage.clearSelection();
        GameController.setSoundEnabled(true);
        gamePage.setCurrent(0);
        GameController.runEntries(gamePage);
    }

    /**
     * Rebuilds the widgets like startGame, then replays the game page from entry 0 with resuming
     * set, so the same parameters and timers get registered as when the game was saved.
     * restoreState then fills in their values and moves to the saved page, and the entries of that
     * page run again. The widgets and registrations must match the saved ones in count and order,
     * because restoreState reads one value for each.
     */
    public final void restartGame() {
        host.setLanguage(GameController.getLanguage());
        state = 2;
        objects.removeAllElements();
        menuPage.setCurrent(0);
        GameController.runEntries(menuPage);
        state = 3;
        renderState.reset();
        clearIntParams();
        clearTimers();
        gamePage.setCurrent(0);
        resuming = true;
        GameController.runEntries(gamePage);
        // Reads the record while resuming is still true, so no jump made during the replay has
        // saved over it first.
        restoreState();
        GameController.runEntries(gamePage);
        resuming = false;
    }

    /**
     * Goes back to play in state 3 and ends any replay in progress.
     */
    public final void resume() {
        state = 3;
        resuming = false;
    }

    /**
     * Enters play without building widgets, running the game page entries straight after loading.
     */
    private void switchToGame() {
        state = 3;
        GameController.runEntries(gamePage);
    }

    /**
     * Called once per frame with the elapsed time dt; the timer vectors hold their values in the
     * same units, since commands multiply seconds by 1000.
     */
    public final void update(int dt) {
        timer += dt;
        if (timer >= 100) {
            timer = 0;
            if (host != null) {
                host.tick();
            }
        }
        switch(state) {
        case 0: // '\0'
            // The index is read and then raised, so step 0 loads the menu page on one frame and
            // step 1 loads the game page on the next; later calls fall through to the return
            // below.
            switch(stepIndex++) {
            case 0: // '\0'
                menuPage = new Page();
                menuPage.load(midlet, "ql.smi");
                return;

            case 1: // '\001'
                gamePage = new Page();
                gamePage.load(midlet, "qf.smi");
                ready = true;
                switchToGame();
                return;
            }
            return;

        case 1: // '\001'
            // Keeps polling each frame until the host reports that loading is done, then enters
            // play.
            if (host.loadNext()) {
                switchToGame();
            }
            return;

        case 3: // '\003'
            // restart the looping sound once playback has stopped
            if (soundPending && !GameCanvas.isPlaying() && GameCanvas.getVolume() > 0) {
                String as[] = new String[1];
                as[0] = soundName;
                int ai[] = new int[1];
                ai[0] = soundType;
                GameCanvas.setSoundTable(as, ai);
                GameCanvas.playSound(0, true);
            }
            // Scans the timers: each running timer loses dt, and one that reaches 0 or less is
            // stopped. Only the first expired timer in index order picks the next page, though
            // every expired one is stopped. For example, command 30 with 5 and 7 stores 5000; once
            // command 31 starts it, with dt 50 it runs out after 100 frames and play moves to page
            // entry 7.
            int nextPage = -1;
            for (int n = 0; n < activeFlags.size(); n++) {
                if (getActiveFlag(n)) {
                    // left stays 0 when the index has no target, so such a timer counts as expired
                    // at once.
                    int left = 0;
                    if (n >= 0 && n < targetIds.size()) {
                        left = ((Integer)timers.elementAt(n)).intValue() - dt;
                        timers.setElementAt(new Integer(left), n);
                    }
                    if (left <= 0) {
                        disableFlag(n);
                        if (nextPage < 0) {
                            nextPage = n >= 0 && n < targetIds.size() ? ((Integer)targetIds.elementAt(n)).intValue() : -1;
                        }
                    }
                }
            }
            // No timer expired, so the widgets get this frame's input; a timer expiry instead
            // skips widget updates for the frame.
            if (nextPage < 0) {
                boolean handled = false;
                for (int n = 0; n < objects.size(); n++) {
                    if (((Widget)objects.elementAt(n)).update(dt, renderState)) {
                        handled = true;
                    }
                    // A kind 6 widget is a TextPanel; a panel that is active and whose input has
                    // matched decides the next page, and the method returns at once so later
                    // widgets are not updated this frame.
                    if (((Widget)objects.elementAt(n)).getKind() == 6 && ((TextPanel)objects.elementAt(n)).isActive()
                            && ((TextPanel)objects.elementAt(n)).isMatched()) {
                        TextPanel panel = (TextPanel)objects.elementAt(n);
                        panel.hide();
                        // A complete panel checks the caption length: with a minimum of 3, the
                        // caption "Ann" goes to the accept page and "Al" to the reject page. An
                        // incomplete panel moves only when a next page of 0 or more was set by
                        // command 16.
                        if (panel.isComplete()) {
                            if (TextPanel.getCaption().length() >= panel.getMinLength()) {
                                gamePage.setCurrent(panel.getAcceptPage());
                            } else {
                                gamePage.setCurrent(panel.getRejectPage());
                            }
                        } else if (panel.getNextPage() >= 0) {
                            gamePage.setCurrent(panel.getNextPage());
                        }
                        // Every page jump in this class follows the same order: record the page
                        // being left in pageIndex, set the new entry, give its level to
                        // renderState, save, run its entries, and if its focus index is above 0,
                        // reset it to 0 and run its alternate entries.
                        GameCanvas.resetKeys();
                        pageIndex = gamePage.indexOfCurrent();
                        renderState.setLevel(gamePage.getCurrent());
                        saveState();
                        GameController.runEntries(gamePage);
                        if (gamePage.getCurrent().getFocusIndex() > 0) {
                            gamePage.getCurrent().setFocusIndex(0);
                            GameController.runAltEntries(gamePage);
                        }
                        return;
                    }
                }
                // Keys that a widget consumed are reset, so processInput and the pause key react
                // only to input no widget took.
                if (!handled) {
                    // Key code 128 pauses only while musicOn is true; otherwise it goes on to
                    // processInput with the other keys.
                    if (GameCanvas.isKeyDown(128) && musicOn) {
                        GameCanvas.resetKeys();
                        GameController.enterPause();
                        return;
                    }
                    GameController.processInput(dt, gamePage);
                    return;
                }
                GameCanvas.resetKeys();
                return;
            }
            // Jump to the page of the expired timer; saveState is skipped during a restartGame
            // replay, and notifyObjects lets each widget react to the new page before its entries
            // run.
            pageIndex = gamePage.indexOfCurrent();
            gamePage.setCurrent(nextPage);
            renderState.setLevel(gamePage.getCurrent());
            if (!resuming) {
                saveState();
            }
            notifyObjects();
            GameController.runEntries(gamePage);
            if (gamePage.getCurrent().getFocusIndex() > 0) {
                gamePage.getCurrent().setFocusIndex(0);
                GameController.runAltEntries(gamePage);
            }
            return;

        case 4: // '\004'
            // State 4 waits on the SMS from sendScore or command 14. Status 1 keeps
            // waiting. Status 0 goes to sentPage. Statuses -1 and -2 go to unsentPage.
            if (pendingRequest == null) {
                // The state is entered only after a request has been created, so null only means
                // there is nothing left to poll.
                return;
            }
            switch(pendingRequest.getStatus()) {
            case -1: 
                // This jump, like the other failure path, does not call saveState, unlike the
                // jumps of state 5.
                state = 3;
                pageIndex = gamePage.indexOfCurrent();
                gamePage.setCurrent(unsentPage);
                renderState.setLevel(gamePage.getCurrent());
                GameController.runEntries(gamePage);
                if (gamePage.getCurrent().getFocusIndex() > 0) {
                    gamePage.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(gamePage);
                } 
                return;

            case 0: // '\0'
                pendingRequest = null;
                state = 3;
                pageIndex = gamePage.indexOfCurrent();
                gamePage.setCurrent(sentPage);
                renderState.setLevel(gamePage.getCurrent());
                GameController.runEntries(gamePage);
                if (gamePage.getCurrent().getFocusIndex() > 0) {
                    gamePage.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(gamePage);
                } 
                return;

            case 1: // '\001'
                return;

            case -2: // -2
                state = 3;
                pageIndex = gamePage.indexOfCurrent();
                gamePage.setCurrent(unsentPage);
                renderState.setLevel(gamePage.getCurrent());
                GameController.runEntries(gamePage);
                if (gamePage.getCurrent().getFocusIndex() > 0) {
                    gamePage.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(gamePage);
                }
                return;
            }
            return;

        case 5: // '\005'
            // State 5 waits on the results upload from sendResult. ResultRequest state 3 goes to
            // acceptedPage, state 1 goes to fallbackIndex, and the other states keep waiting.
            if (resultRequest != null) {
                // Cases 0, 2 and any state not listed keep waiting and return; only states 1 and 3
                // leave state 5.
                switch(resultRequest.getState()) {
                case 0: // '\0'
                case 2: // '\002'
                default:
                    return;

                case 3: // '\003'
                    // Keys are reset before the jump, so a key held while waiting does not act on
                    // the new page.
                    GameCanvas.resetKeys();
                    state = 3;
                    pageIndex = gamePage.indexOfCurrent();
                    gamePage.setCurrent(acceptedPage);
                    renderState.setLevel(gamePage.getCurrent());
                    saveState();
                    GameController.runEntries(gamePage);
                    if (gamePage.getCurrent().getFocusIndex() > 0) {
                        gamePage.getCurrent().setFocusIndex(0);
                        GameController.runAltEntries(gamePage);
                    } 
                    return;

                case 1: // '\001'
                    GameCanvas.resetKeys();
                    state = 3;
                    pageIndex = gamePage.indexOfCurrent();
                    gamePage.setCurrent(fallbackIndex);
                    renderState.setLevel(gamePage.getCurrent());
                    saveState();
                    GameController.runEntries(gamePage);
                    if (gamePage.getCurrent().getFocusIndex() > 0) {
                        gamePage.getCurrent().setFocusIndex(0);
                        GameController.runAltEntries(gamePage);
                    } 
                    return;
                }
            }
            // no resultRequest
            GameCanvas.resetKeys();
            // Without a request there is nothing to wait on, so play goes straight to
            // fallbackIndex with the same jump sequence.
            state = 3;
            pageIndex = gamePage.indexOfCurrent();
            gamePage.setCurrent(fallbackIndex);
            renderState.setLevel(gamePage.getCurrent());
            saveState();
            GameController.runEntries(gamePage);
            if (gamePage.getCurrent().getFocusIndex() > 0) {
                gamePage.getCurrent().setFocusIndex(0);
                GameController.runAltEntries(gamePage);
            }
            return;

        case 2: // '\002'
        default:
            return;
        }
    }

    /**
     * Widgets are drawn in list order, so a later widget paints over an earlier one; the overlay
     * for the current entry's kind and level is added only while the game is not paused and an
     * entry is current.
     */
    private void paintObjects(Graphics g) {
        if (GameController.isPaused()) {
            for (int i = 0; i < objects.size(); i++) {
                ((Widget)objects.elementAt(i)).paint(g, renderState, host);
            }

        } else {
            for (int i = 0; i < objects.size(); i++) {
                ((Widget)objects.elementAt(i)).paint(g, renderState, host);
            }
            if (gamePage.getCurrent() != null) {
                
                GameController.drawOverlay(
                    g, gamePage.getCurrent().getKind(),
                    gamePage.getCurrent().getLevel());
            }

        }
    }

    /**
     * Only kind 3 slides; the text list (kind 4) has no slide.
     */
    private void startSlides(boolean forward) {
        // forward is true for command 2 and false for command 3; only kind 3 widgets, which are
        // SoundObjects, are started.
        for (int i = 0; i < objects.size(); i++) {
            if (((Widget)objects.elementAt(i)).getKind() == 3) {
                ((SoundObject)objects.elementAt(i)).startSlide(forward, renderState);
            }

        }
    }

    /**
     * Lets kind 1 (ImageObject) and kind 5 (TextObject) widgets drop their images; command 12
     * calls it just before going back to the menu.
     */
    public final void updateObjects() {
        for (int i = 0; i < objects.size(); i++) {
            if (((Widget)objects.elementAt(i)).getKind() == 1) {
                ((ImageObject)objects.elementAt(i)).releaseImage();
            }
            if (((Widget)objects.elementAt(i)).getKind() == 5) {
                ((TextObject)objects.elementAt(i)).releaseImage();
            }
        }
    }

    /**
     * Sends an SMS built from a status text, an optional panel caption and the enabled int
     * parameters, then waits in state 4. The message is sent only if the status text is not empty,
     * at least one parameter is enabled, messaging is supported, and the Q_WMA_HS property is not
     * empty. When slot is 0 or more, the caption must also be non-empty. Otherwise it jumps
     * directly to unsent.
     */
    private void sendScore(int slot, int item, int sent, int unsent) {
        // The target pages are stored first, because the success and failure paths both read them
        // later, either in state 4 or in the fallback below.
        sentPage = sent;
        unsentPage = unsent;
        wmaHeader = "";
        boolean flag = false;
        String s1 = "";
        String s2 = "";
        // With item below 0, s2 stays empty, which makes the check below fail and leads to
        // unsentPage.
        if (item >= 0) {
            s2 = host.getStatusStore().getString(item);
        }
        TextPanel textPanelObj;
        if (slot >= 0) {
            textPanelObj = findTextPanel(slot);
            if (textPanelObj != null) {
                s1 = TextPanel.getCaption();
            }
        }
        // i counts the enabled parameters; with none enabled there is nothing to report, so the
        // message is not sent.
        int i = 0;
        for (int j = 0; j < enabledFlags.size(); j++) {
            if (getEnabledFlag(j)) {
                i++;
            }
        }

        if ((s1.length() > 0 || slot < 0) && s2.length() > 0 && i > 0 && HttpRequest.isSupported()) {
            try {
                // A missing property makes length() throw, which the catch turns into the unsent
                // path.
                wmaHeader = GameCanvas.getMidlet().getAppProperty("Q_WMA_HS");
                if (wmaHeader.length() > 0) {
                    flag = true;
                }
            } catch (Exception _ex) {
                flag = false;
            }
        }
        if (flag) {
            // The text is joined with dots: status text "S", caption "Ann" and enabled parameters
            // 12 and 7 give "S.Ann.12.7"; with slot below 0 the caption is left out, giving
            // "S.12.7". Disabled parameters are skipped and keep no place in the text.
            String s3 = s2;
            if (slot >= 0) {
                s3 = (new StringBuffer()).append(s3).append(".").append(s1).toString();
            }
            for (int k = 0; k < enabledFlags.size(); k++) {
                if (getEnabledFlag(k)) {
                    s3 = (new StringBuffer()).append(s3).append(".").append(getIntParam(k)).toString();
                }
            }

            pendingRequest = HttpRequest.create(wmaHeader, 0, s3);
            // From here update polls the request each frame in state 4 and picks sentPage or
            // unsentPage.
            state = 4;
        } else {
            // When nothing can be sent, play goes to unsentPage at once and the state is saved,
            // unlike the fallback of command 14.
            GameCanvas.resetKeys();
            pageIndex = gamePage.indexOfCurrent();
            gamePage.setCurrent(unsentPage);
            renderState.setLevel(gamePage.getCurrent());
            saveState();
            GameController.runEntries(gamePage);
            if (gamePage.getCurrent().getFocusIndex() > 0) {
                gamePage.getCurrent().setFocusIndex(0);
                GameController.runAltEntries(gamePage);
            } 
        }
    }

    /**
     * Like sendScore, but the data goes to a ResultRequest and the engine waits in state 5. A
     * caption is always required here. The status text index is not range-checked before getString.
     */
    private void sendResult(int item, int data, int failed, int accepted) {
        // Target pages are kept for state 5, which picks one when the request ends.
        acceptedPage = accepted;
        fallbackIndex = failed;
        String s = "";
        String s1 = host.getStatusStore().getString(data);
        TextPanel obj;
        if ((obj = findTextPanel(item)) != null) {
            s = TextPanel.getCaption();
        }
        // j counts the enabled parameters and becomes the length of the value array, so each
        // enabled parameter fills exactly one slot.
        int j = 0;
        for (int i = 0; i < enabledFlags.size(); i++) {
            if (getEnabledFlag(i)) {
                j++;
            }
        }

        if (s.length() > 0 && s1.length() > 0 && j > 0) {
            // Each enabled parameter becomes a decimal string in index order, so enabled values 12
            // and 7 give the array "12" and "7".
            String as[] = new String[j];
            int n = 0;
            for (int k = 0; k < enabledFlags.size(); k++) {
                if (getEnabledFlag(k)) {
                    as[n++] = (new StringBuffer()).append("").append(getIntParam(k)).toString();
                }
            }

            // State 5 is set before the request is built; update then polls its state each frame,
            // and paint fills the screen black meanwhile.
            state = 5;
            resultRequest = new ResultRequest("http://results.example:7878/gamesresults/", s, s1, as);
        } else {
            GameCanvas.resetKeys();
            pageIndex = gamePage.indexOfCurrent();
            gamePage.setCurrent(acceptedPage);
            renderState.setLevel(gamePage.getCurrent());
            saveState();
            GameController.runEntries(gamePage);
            if (gamePage.getCurrent().getFocusIndex() > 0) {
                gamePage.getCurrent().setFocusIndex(0);
                GameController.runAltEntries(gamePage);
            } 
        }
    }

    /**
     * True while the engine waits in state 5 for the result upload.
     */
    public final boolean isLoadingResults() {
        return state == 5;
    }

    /**
     * command[0] is the opcode and the other elements are its operands at fixed places. In state 2
     * the opcodes 0 to 5 append widgets and 6 turns off saving; in state 3 the opcodes act on
     * play. Other states ignore every command.
     */
    public final void handleCommand(Page page, int command[]) {
        switch(state) {
        case 2: // '\002'
            switch(command[0]) {
            case 0: // '\0'
                // Every widget opcode starts the same way: x with a horizontal flag, y with a
                // vertical flag, width and height each with a flag, and two flag operands joined
                // by Widget.combineFlags. The new widget's place in objects is what later commands
                // use to find it.
                TextObject textobject = new TextObject();
                textobject.setX(command[1], Widget.horizontalFlag(command[2]));
                textobject.setY(command[3], Widget.verticalFlag(command[4]));
                textobject.setWidth(command[5], Widget.toFlag(command[6]));
                textobject.setHeight(command[7], Widget.toFlag(command[8]));
                textobject.setFlags(Widget.combineFlags(command[9], command[10]));
                addObject(textobject);
                return;

            case 1: // '\001'
                ImageObject imageobject = new ImageObject();
                imageobject.setX(command[1], Widget.horizontalFlag(command[2]));
                imageobject.setY(command[3], Widget.verticalFlag(command[4]));
                imageobject.setWidth(command[5], Widget.toFlag(command[6]));
                imageobject.setHeight(command[7], Widget.toFlag(command[8]));
                imageobject.setFlags(Widget.combineFlags(command[9], command[10]));
                // A non-zero operand makes the widget visible and 0 hides it; the other widget
                // opcodes read their visibility the same way.
                imageobject.setVisible(command[11] != 0);
                
                addObject(imageobject);
                return;

            case 2: // '\002'
                AnimObject animobject = new AnimObject();
                animobject.setX(command[1], Widget.horizontalFlag(command[2]));
                animobject.setY(command[3], Widget.verticalFlag(command[4]));
                animobject.setWidth(command[5], Widget.toFlag(command[6]));
                animobject.setHeight(command[7], Widget.toFlag(command[8]));
                animobject.setFlags(Widget.combineFlags(command[9], command[10]));
                animobject.setInsetLeft(command[11]);
                animobject.setInsetRight(command[12]);
                animobject.setInsetTop(command[13]);
                animobject.setInsetBottom(command[14]);
                animobject.setAlignment(Widget.combineFlags(command[15], command[16]));
                animobject.setSpacingX(command[17]);
                animobject.setSpacingY(command[18]);
                animobject.setLayoutMode(command[19]);
                animobject.setDrawMode(command[20]);
                animobject.setTileIndex(command[21]);
                animobject.setTileStyle(command[22]);
                animobject.setVisible(command[23] != 0);
                
                // layout runs after every setter, so it sees the final position, insets, spacing
                // and mode.
                animobject.layout();
                addObject(animobject);
                return;

            case 3: // '\003'
                SoundObject soundobject = new SoundObject();
                soundobject.setX(command[1], Widget.horizontalFlag(command[2]));
                soundobject.setY(command[3], Widget.verticalFlag(command[4]));
                soundobject.setWidth(command[5], Widget.toFlag(command[6]));
                soundobject.setHeight(command[7], Widget.toFlag(command[8]));
                soundobject.setFlags(Widget.combineFlags(command[9], command[10]));
                soundobject.setOffsetX(command[11]);
                soundobject.setOffsetRight(command[12]);
                soundobject.setOffsetY(command[13]);
                soundobject.setOffsetBottom(command[14]);
                soundobject.setAlignment(Widget.combineFlags(command[15], command[16]));
                soundobject.setSpacingX(command[17]);
                soundobject.setSpacingY(command[18]);
                soundobject.setLayoutMode(command[19]);
                soundobject.setDrawMode(command[20]);
                soundobject.setTileIndex(command[21]);
                soundobject.setTileStyle(command[22]);
                
                soundobject.setVisible(command[23] != 0);
                soundobject.layout();
                addObject(soundobject);
                return;

            case 4: // '\004'
                TextListWidget textlistwidget = new TextListWidget();
                textlistwidget.setX(command[1], Widget.horizontalFlag(command[2]));
                textlistwidget.setY(command[3], Widget.verticalFlag(command[4]));
                textlistwidget.setWidth(command[5], Widget.toFlag(command[6]));
                textlistwidget.setHeight(command[7], Widget.toFlag(command[8]));
                textlistwidget.setFlags(Widget.combineFlags(command[9], command[10]));
                textlistwidget.setInsetLeft(command[11]);
                textlistwidget.setInsetRight(command[12]);
                textlistwidget.setInsetTop(command[13]);
                textlistwidget.setInsetBottom(command[14]);
                textlistwidget.setHeaderAlignment(Widget.combineFlags(command[15], 0));
                textlistwidget.setItemAlignment(Widget.combineFlags(command[16], 0));
                textlistwidget.setSpacingX(command[17]);
                textlistwidget.setSpacingY(command[18]);
                textlistwidget.setLayoutMode(command[19]);
                textlistwidget.setDrawMode(command[20]);
                textlistwidget.setTileIndex(command[21]);
                textlistwidget.setTileStyle(command[22]);
                textlistwidget.setVisible(command[23] != 0);
                textlistwidget.setPaddingLeft(command[24]);
                textlistwidget.setPaddingRight(command[25]);
                textlistwidget.setNormalColor(command[26]);
                textlistwidget.setSelectedColor(command[27]);
                textlistwidget.setOutline(command[28] != 0, command[29], command[30], command[31]);
                textlistwidget.setHighlight(command[32], command[33], command[34], command[35], command[36], command[37], command[38]);
                // resetState runs after all setters, so the list starts from its initial state
                // with the final settings.
                textlistwidget.resetState();
                addObject(textlistwidget);
                return;

            case 5: // '\005'
                TextPanel textpanel = new TextPanel();
                textpanel.setX(command[1], Widget.horizontalFlag(command[2]));
                textpanel.setY(command[3], Widget.verticalFlag(command[4]));
                textpanel.setWidth(command[5], Widget.toFlag(command[6]));
                textpanel.setHeight(command[7], Widget.toFlag(command[8]));
                textpanel.setFlags(Widget.combineFlags(command[9], command[10]));
                textpanel.setSpacingX(command[11]);
                textpanel.setSpacingY(command[12]);
                textpanel.setLayoutMode(command[13]);
                textpanel.setDrawMode(command[14]);
                textpanel.setTileIndex(command[15]);
                textpanel.setTileStyle(command[16]);
                textpanel.setVisible(command[17] != 0);
                textpanel.setOffsetX(command[18]);
                textpanel.setOffsetY(command[19]);
                textpanel.setExtentX(command[20]);
                textpanel.setExtentY(command[21]);
                textpanel.setAlignment(Widget.combineFlags(command[22], command[23]));
                textpanel.setContainerWidth(command[24]);
                textpanel.setContainerHeight(command[25]);
                // The frame is set up before the caption, and the caption gets the host, before
                // the panel is added.
                textpanel.initFrame();
                textpanel.initCaption(host);
                addObject(textpanel);
                
                return;
            
            case 6: // '\006'
                // Only has an effect while building widgets; it stays set for the rest of this
                // engine's life.
                persistDisabled = true;
                break;
            }
            return;

        case 3: // '\003'
            Object obj;
            switch(command[0]) {
            case 0: // '\0'
                // Opcode 0 jumps to entry command[1] with the shared jump sequence, including
                // notifyObjects.
                pageIndex = gamePage.indexOfCurrent();
                page.setCurrent(command[1]);
                renderState.setLevel(page.getCurrent());
                if (!resuming) {
                    saveState();
                }
                notifyObjects();
                GameController.runEntries(page);
                if (page.getCurrent().getFocusIndex() > 0) {
                    page.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(page);
                } 
                return;

            case 1: // '\001'
                // Sets the focus index on the current entry and runs its alternate entries,
                // without changing the page.
                page.getCurrent().setFocusIndex(command[1]);
                GameController.runAltEntries(page);
                return;

            case 2: // '\002'
                startSlides(true);
                return;

            case 3: // '\003'
                startSlides(false);
                return;

            case 5: // '\005'
                // Opcodes 5 and 7 set sprite index, bank and palette on the n-th TextObject or
                // ImageObject, counting only widgets of that kind; an index with no such widget is
                // ignored.
                if ((obj = findTextObject(command[1])) != null) {
                    ((TextObject) (obj)).setSpriteIndex(command[2]);
                    ((TextObject) (obj)).setBankId(command[3]);
                    ((TextObject) (obj)).setPalette(command[4]);
                }
                return;

            case 6: // '\006'
                // The new state index goes into renderState, then each widget is told through
                // onInit.
                renderState.setStateIndex(command[1]);
                notifyObjects();
                return;

            case 7: // '\007'
                if ((obj = findImageObject(command[1])) != null) {
                    ((ImageObject) (obj)).setSpriteIndex(command[2]);
                    ((ImageObject) (obj)).setBankId(command[3]);
                    ((ImageObject) (obj)).setPalette(command[4]);
                }
                return;

            case 8: // '\b'
                // Registers the next parameter with value 0; parameters are numbered in the order
                // opcode 8 runs, so the third one is index 2 and shows up as /s2 in templates.
                boolean flag = command[1] != 0;
                intParams.addElement(new Integer(0));
                enabledFlags.addElement(new Boolean(flag));
                return;

            case 9: // '\t'
                // Out-of-range indexes are ignored by setIntParam.
                setIntParam(command[1], command[2]);
                return;

            case 10: // '\n'
                int i = command[1];
                int k = command[2];
                // Adds command[2] to the parameter; for example, value 5 and operand -3 give 2. An
                // index out of range does nothing.
                if (i >= 0 && i < intParams.size()) {
                    int l1 = ((Integer)intParams.elementAt(i)).intValue();
                    l1 += k;
                    intParams.setElementAt(new Integer(l1), i);
                }
                return;

            case 11: // '\013'
                pageIndex = gamePage.indexOfCurrent();
                int j = command[1];
                int l = command[2];
                int i2 = command[3];
                boolean flag1 = false;
                // Mode 0 tests less than, 1 equal and 2 greater; any other mode leaves flag1 false
                // and goes to command[5]. A missing parameter reads as -1, so the test is made
                // against -1. For example, parameter 3 with operand 5 in mode 0 goes to
                // command[4].
                switch(i2) {
                case 0: // '\0'
                    flag1 = getIntParam(j) < l;
                    break;

                case 1: // '\001'
                    flag1 = getIntParam(j) == l;
                    break;

                case 2: // '\002'
                    flag1 = getIntParam(j) > l;
                    break;
                }
                if (flag1) {
                    page.setCurrent(command[4]);
                } else {
                    page.setCurrent(command[5]);
                }
                // This jump neither saves nor calls notifyObjects, unlike opcode 0.
                renderState.setLevel(page.getCurrent());
                GameController.runEntries(page);
                if (page.getCurrent().getFocusIndex() > 0) {
                    page.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(page);
                } 
                return;

            case 12: // '\f'
                // Sound is stopped and turned off before the save, so the saved record keeps sound
                // off; images are released before control goes back to the menu.
                GameCanvas.stopSound();
                GameController.setSoundEnabled(false);
                saveState();
                updateObjects();
                GameController.returnToMenu(false);
                return;

            case 13: // '\r'
                // A -1 as sound number or loop flag stops playback instead of playing.
                if (command[1] != -1 && command[3] != -1) {
                    String as2[] = new String[1];
                    // The file name is the number, a dot and an extension chosen by type: number 4
                    // with type 2 gives "4.mp3". A type other than 1 to 4 leaves "4." without an
                    // extension.
                    as2[0] = (new StringBuffer()).append("").append(command[1]).append('.').toString();
                    switch(command[2]) {
                    case 1: // '\001'
                        as2[0] = (new StringBuffer()).append(as2[0]).append("mid").toString();
                        break;

                    case 2: // '\002'
                        as2[0] = (new StringBuffer()).append(as2[0]).append("mp3").toString();
                        break;

                    case 3: // '\003'
                        as2[0] = (new StringBuffer()).append(as2[0]).append("wav").toString();
                        break;

                    case 4: // '\004'
                        as2[0] = (new StringBuffer()).append(as2[0]).append("amr").toString();
                        break;

                    }
                    int ai[] = new int[1];
                    ai[0] = command[2];
                    GameCanvas.setSoundTable(as2, ai);
                    // A non-zero command[3] makes the sound loop.
                    GameCanvas.playSound(0, command[3] != 0);
                } else {
                    GameCanvas.stopSound();
                }
                return;

            case 14: // '\016'
                sentPage = command[2];
                unsentPage = command[3];
                wmaHeader = "";
                wmaText = "";
                // configured is true only when messaging is supported and both numbered properties
                // are non-empty; command[1] picks the suffix, so 2 reads Q_WMA_NO_2 and
                // Q_WMA_TXT_2.
                boolean configured = false;
                if (HttpRequest.isSupported()) {
                    try {
                        // A missing Q_WMA_NO_ or Q_WMA_TXT_ property throws on length() and falls
                        // back to unsentPage.
                        wmaHeader = GameCanvas.getMidlet().getAppProperty((new StringBuffer()).append("Q_WMA_NO_").append(command[1]).toString());
                        wmaText = GameCanvas.getMidlet().getAppProperty((new StringBuffer()).append("Q_WMA_TXT_").append(command[1]).toString());
                        if (wmaHeader.length() > 0 && wmaText.length() > 0) {
                            configured = true;
                        }
                    } catch (Exception _ex) {
                        configured = false;
                    }
                }
                // On success state 4 takes over; otherwise play moves to unsentPage at once,
                // without saveState.
                if (configured) {
                    pendingRequest = HttpRequest.create(wmaHeader, 0, wmaText);
                    state = 4;
                } else {
                    pageIndex = gamePage.indexOfCurrent();
                    gamePage.setCurrent(unsentPage);
                    renderState.setLevel(gamePage.getCurrent());
                    GameController.runEntries(gamePage);
                    if (gamePage.getCurrent().getFocusIndex() > 0) {
                        gamePage.getCurrent().setFocusIndex(0);
                        GameController.runAltEntries(gamePage);
                    } 
                }
                return;

            case 15: // '\017'
                int j2 = command[1];
                int l3 = command[2];
                boolean flag4 = false;
                String s7 = null;
                try {
                    // A missing property makes length() throw, which the catch turns into the jump
                    // to command[2].
                    s7 = GameCanvas.getMidlet().getAppProperty((new StringBuffer()).append("Q_WAP_").append(j2).toString());
                    if (s7.length() > 0) {
                        flag4 = true;
                    }
                } catch (Exception _ex) {
                    flag4 = false;
                }
                if (flag4) {
                    // The state is saved before GameCanvas gets the text, and inactive is set to
                    // false.
                    saveState();
                    GameCanvas.setMessage(s7);
                    GameCanvas.inactive = false;
                } else {
                    pageIndex = gamePage.indexOfCurrent();
                    gamePage.setCurrent(l3);
                    renderState.setLevel(gamePage.getCurrent());
                    GameController.runEntries(gamePage);
                    if (gamePage.getCurrent().getFocusIndex() > 0) {
                        gamePage.getCurrent().setFocusIndex(0);
                        GameController.runAltEntries(gamePage);
                    } 
                }
                return;

            case 16: // '\020'
                // Sets up the n-th TextPanel: minimum caption length, next page, text from the
                // status store with template codes expanded, and accept and reject pages; state 3
                // then checks the panel each frame once it matches.
                TextPanel panel = findTextPanel(command[1]);
                panel.setMinLength(command[2]);
                panel.setNextPage(command[3]);
                if (command[4] >= 0) {
                    panel.setText(expandTemplate(host.getStatusStore().getString(command[4])));
                } else {
                    panel.setText("");
                }
                panel.setAcceptPage(command[5]);
                panel.setRejectPage(command[6]);
                panel.show();
                // Keys are reset so the key that triggered this command is not taken as input for
                // the panel.
                GameCanvas.resetKeys();
                return;

            case 17: // '\021'
                sendResult(command[1], command[2], command[4], command[5]);
                return;

            case 18: // '\022'
                pageIndex = gamePage.indexOfCurrent();
                // Jumps to a random entry between the two operands with the usual jump sequence,
                // skipping the save during a replay.
                page.setCurrent(MathUtil.randomInRange(command[1], command[2]));
                renderState.setLevel(page.getCurrent());
                if (!resuming) {
                    saveState();
                }
                GameController.runEntries(page);
                if (page.getCurrent().getFocusIndex() > 0) {
                    page.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(page);
                } 
                return;

            case 19: // '\023'
                // Opcodes 19 and 20 work like 7 and 5, but the sprite index is drawn at random
                // between command[2] and command[3].
                if ((obj = findImageObject(command[1])) != null) {
                    ((ImageObject) (obj)).setSpriteIndex(MathUtil.randomInRange(command[2], command[3]));
                    ((ImageObject) (obj)).setBankId(command[4]);
                    ((ImageObject) (obj)).setPalette(command[5]);
                }
                return;

            case 20: // '\024'
                if ((obj = findTextObject(command[1])) != null) {
                    ((TextObject)obj).setSpriteIndex(MathUtil.randomInRange(command[2], command[3]));
                    ((TextObject)obj).setBankId(command[4]);
                    ((TextObject)obj).setPalette(command[5]);
                }
                return;

            case 21: // '\025'
                sendScore(command[1], command[2], command[4], command[5]);
                return;

            case 22: // '\026'
                boolean flag2 = false;
                int j4 = 0;
                // Keeps drawing random page entries until it finds one that is not selected. If
                // every entry in the range is selected, the page stays as it is.
                for (j4 = command[1]; j4 <= command[2] && page.getItem(j4).isFocused(); j4++) {
                }
                if (j4 > command[2]) {
                    return;
                }
                while(!flag2) {
                    j4 = MathUtil.randomInRange(command[1], command[2]);
                    if (!page.getItem(j4).isFocused()) {
                        flag2 = true;
                    }
                }
                pageIndex = gamePage.indexOfCurrent();
                page.setCurrent(j4);
                renderState.setLevel(page.getCurrent());
                if (!resuming) {
                    saveState();
                }
                GameController.runEntries(page);
                if (page.getCurrent().getFocusIndex() > 0) {
                    page.getCurrent().setFocusIndex(0);
                    GameController.runAltEntries(page);
                } 
                return;

            case 23: // '\027'
                // A length of 0 or less gives the short vibration; a positive value goes to
                // vibrate as it is.
                if (command[1] <= 0) {
                    GameCanvas.vibrateShort();
                    return;
                }
                GameCanvas.vibrate(command[1]);
                return;

            case 24: // '\030'
                // A negative sound number stops playback and clears soundPending, so state 3 stops
                // restarting the sound.
                if (command[1] < 0) {
                    GameCanvas.stopSound();
                    soundPending = false;
                    return;
                }
                String as1[] = new String[1];
                soundName = as1[0] = (new StringBuffer()).append("").append(command[1]).append('.').toString();
                switch(command[2]) {
                case 1: // '\001'
                    as1[0] = (new StringBuffer()).append(as1[0]).append("mid").toString();
                    break;

                case 2: // '\002'
                    as1[0] = (new StringBuffer()).append(as1[0]).append("mp3").toString();
                    break;

                case 3: // '\003'
                    as1[0] = (new StringBuffer()).append(as1[0]).append("wav").toString();
                    break;

                case 4: // '\004'
                    as1[0] = (new StringBuffer()).append(as1[0]).append("amr").toString();
                    break;

                }
                // The full file name and the type are kept so state 3 can start the loop again
                // later.
                soundName = as1[0];
                int ai1[] = new int[1];
                soundType = ai1[0] = command[2];
                soundPending = true;
                // When another sound is playing, the new one is only remembered; state 3 starts it
                // once playback has stopped.
                if (!GameCanvas.isPlaying()) {
                    GameCanvas.setSoundTable(as1, ai1);
                    GameCanvas.playSound(0, true);
                }
                return;

            case 25: // '\031'
                // Opcodes 25 and 26 load image command[2] into the n-th ImageObject or TextObject,
                // with the two flag operands joined.
                if ((obj = findImageObject(command[1])) != null) {
                    ((ImageObject) (obj)).loadImage(command[2], Widget.combineFlags(command[3], command[4]));
                }
                return;

            case 26: // '\032'
                if ((obj = findTextObject(command[1])) != null) {
                    ((TextObject) (obj)).loadImage(command[2], Widget.combineFlags(command[3], command[4]));
                }
                return;

            case 27: // '\033'
                // Here command[1] is a position in the whole widget list, not within one kind; an
                // index out of range throws and the empty catch ignores it.
                try {
                    ((Widget)objects.elementAt(command[1])).setY(command[2], Widget.verticalFlag(command[3]));
                } catch (Exception _ex) {
                }
                return;

            case 28: // '\034'
                try {
                    ((Widget)objects.elementAt(command[1])).setHeight(command[2], Widget.toFlag(command[3]));
                } catch (Exception _ex) {
                }
                return;

            case 29: // '\035'
                int l6 = command[1];
                int i7 = command[2];
                int j7 = command[3];
                int k7 = command[4];
                int l7 = 0;
                // The flag is taken from command[4], the same value as k7, not from command[3].
                // Flag 3 measures the bottom gap as 320 minus k7, and flag 4 scales it against 320.
                switch(Widget.verticalFlag(command[4])) {
                case 3: // '\003'
                    l7 = 320 - k7;
                    break;

                case 4: // '\004'
                    l7 = MathUtil.percentOf(k7, 320);
                    break;

                default:
                    l7 = k7;
                    break;
                }
                // The widget then reaches from its new y down to the gap left at the bottom. For
                // example, with the default flag and k7 20, if y becomes 100 then the height is
                // 320 - 100 - 20 = 200; with flag 3 and k7 280 the gap is 40 and the height 180.
                try {
                    ((Widget)objects.elementAt(l6)).setY(i7, Widget.verticalFlag(j7));
                    int i8 = ((Widget)objects.elementAt(l6)).getY();
                    int j8 = 320 - i8 - l7;
                    ((Widget)objects.elementAt(l6)).setHeight(j8, 0);
                } catch (Exception _ex) {
                }
                return;

            case 30: // '\036'
                // Registers a timer in seconds, stored times 1000, with a target page; it starts
                // stopped until opcode 31. Operands 5 and 7 store 5000 for both start and
                // remaining value and target entry 7.
                int k8 = command[1];
                int l8 = command[2];
                k8 *= 1000;
                baseTimes.addElement(new Integer(k8));
                timers.addElement(new Integer(k8));
                targetIds.addElement(new Integer(l8));
                activeFlags.addElement(new Boolean(false));
                return;

            case 31: // '\037'
                enableFlag(command[1]);
                return;

            case 32: // ' '
                disableFlag(command[1]);
                return;

            case 33: // '!'
                // Seconds are multiplied by 1000; a negative value, such as -1 giving -1000, makes
                // setTimer stop the timer and put it back to its start value.
                setTimer(command[1], command[2] * 1000);
                return;

            case 34: // '"'
                // Writes 100 + 12 × (source - 20) / 5 into the target parameter, with integer
                // division: source 30 gives 124, and 22 gives 100 + 24 / 5 = 104.
                setIntParam(command[2], 100 + (12 * (getIntParam(command[1]) - 20)) / 5);
                return;

            case 35: // '#'
                // Writes (source + 15) × 3: source 10 gives 75, and a missing source reads as -1
                // and gives 42.
                setIntParam(command[2], (getIntParam(command[1]) + 15) * 3);
                return;

            case 36: // '$'
                if ((obj = findAnimObject(command[1])) != null) {
                    ((AnimObject) (obj)).setTextIndex(command[2]);
                }
                return;

            case 37: // '%'
                bgFilled = true;
                // The three colour operands are packed into one value for the fill in paint.
                bgColor = MathUtil.packRgb(command[1], command[2], command[3]);
                return;

            case 38: // '&'
                bgFilled = false;
                return;

            case 39: // '\''
                // Opcodes 39 and 40 load a random image between command[2] and command[3] into the
                // n-th ImageObject or TextObject.
                if ((obj = findImageObject(command[1])) != null) {
                    ((ImageObject) (obj)).loadImage(MathUtil.randomInRange(command[2], command[3]), Widget.combineFlags(command[4], command[5]));
                }
                return;

            case 40: // '('
                if ((obj = findTextObject(command[1])) != null) {
                    ((TextObject) (obj)).loadImage(MathUtil.randomInRange(command[2], command[3]), Widget.combineFlags(command[4], command[5]));
                }
                return;

            case 41: // ')'
                // Writes 100 + 24 × (source - 11) / 3 into the target parameter: source 14 gives
                // 124, and 12 gives 108.
                setIntParam(command[2], 100 + (24 * (getIntParam(command[1]) - 11)) / 3);
                return;

            case 42: // '*'
                GameCanvas.stopSound();
                // Sound is stopped and the state saved before inactive is set to false.
                saveState();
                GameCanvas.inactive = false;
                return;

            case 43: // '+'
                musicOn = command[1] != 0;
                return;

            case 44: // ','
                // Goes back to the page recorded in pageIndex and records the page being left
                // instead, so running opcode 44 twice moves between the same two pages: from 5,
                // having come from 2, it goes to 2 and pageIndex becomes 5.
                if (pageIndex >= 0) {
                    int previous = pageIndex;
                    pageIndex = gamePage.indexOfCurrent();
                    page.setCurrent(previous);
                    renderState.setLevel(page.getCurrent());
                    if (!resuming) {
                        saveState();
                    }
                    notifyObjects();
                    GameController.runEntries(page);
                    if (page.getCurrent().getFocusIndex() > 0) {
                        page.getCurrent().setFocusIndex(0);
                        GameController.runAltEntries(page);
                    } 
                }
                return;

            default:
                return;
            }

        case 4: // '\004'
        default:
            return;
        }
    }

    /**
     * Returns the i-th widget of kind 1, counting only that kind: with kinds 1, 5, 1 in the list,
     * index 1 gives the third widget. Returns null when there are not enough widgets of that kind;
     * the three finders below work the same way for kinds 2, 5 and 6.
     */
    private ImageObject findImageObject(int i) {
        int k = -1;
        for (int j = 0; j < objects.size(); j++) {
            if (((Widget)objects.elementAt(j)).getKind() != 1) {
                continue;
            }
            k++;
            if (k == i) {
                return (ImageObject)objects.elementAt(j);
            }
        }

        return null;
    }

    private AnimObject findAnimObject(int i) {
        int k = -1;
        for (int j = 0; j < objects.size(); j++) {
            if (((Widget)objects.elementAt(j)).getKind() != 2) {
                continue;
            }
            k++;
            if (k == i) {
                return (AnimObject)objects.elementAt(j);
            }
        }

        return null;
    }

    private TextObject findTextObject(int i) {
        int k = -1;
        for (int j = 0; j < objects.size(); j++) {
            if (((Widget)objects.elementAt(j)).getKind() != 5) {
                continue;
            }
            k++;
            if (k == i) {
                return (TextObject)objects.elementAt(j);
            }
        }

        return null;
    }

    private TextPanel findTextPanel(int i) {
        int k = -1;
        for (int j = 0; j < objects.size(); j++) {
            if (((Widget)objects.elementAt(j)).getKind() == 6) {
                k++;
                if (k == i) {
                    return (TextPanel)objects.elementAt(j);
                }
            }
        }

        return null;
    }

    /**
     * Returns the list size after the add, which is the new widget's index plus one.
     */
    private int addObject(Widget widget) {
        objects.addElement(widget);
        return objects.size();
    }

    /**
     * Calls onInit on every widget in list order after a page or state-index change, so each
     * widget can react before the new entries run.
     */
    private void notifyObjects() {
        for (int i = 0; i < objects.size(); i++) {
            ((Widget)objects.elementAt(i)).onInit();
        }

    }

    /**
     * Empties both parameter vectors together so they stay the same length.
     */
    static void clearIntParams() {
        intParams.removeAllElements();
        enabledFlags.removeAllElements();
    }

    /**
     * Returns -1 for an index out of range, which cannot be told apart from a stored -1.
     */
    private static int getIntParam(int i) {
        if (i >= 0 && i < intParams.size()) {
            return ((Integer)intParams.elementAt(i)).intValue();
        } else {
            return -1;
        }
    }

    private static boolean getEnabledFlag(int i) {
        // The bound is taken from intParams, which has the same length as enabledFlags because
        // opcode 8 adds to both.
        if (i >= 0 && i < intParams.size()) {
            return ((Boolean)enabledFlags.elementAt(i)).booleanValue();
        } else {
            return false;
        }
    }

    private static void setIntParam(int i, int j) {
        if (i >= 0 && i < intParams.size()) {
            intParams.setElementAt(new Integer(j), i);
        }
    }

    private static void enableFlag(int i) {
        if (i >= 0 && i < activeFlags.size()) {
            activeFlags.setElementAt(new Boolean(true), i);
        }
    }

    private static void disableFlag(int i) {
        if (i >= 0 && i < activeFlags.size()) {
            activeFlags.setElementAt(new Boolean(false), i);
        }
    }

    /**
     * A negative value stops the timer and puts it back to its start value; any other value
     * replaces the remaining time and leaves the running flag as it was.
     */
    private static void setTimer(int i, int j) {
        if (i >= 0 && i < timers.size()) {
            if (j < 0) {
                int k = i;
                if (i >= 0 && k < baseTimes.size()) {
                    activeFlags.setElementAt(new Boolean(false), k);
                    timers.setElementAt(new Integer(getBaseTime(k)), k);
                }
            } else {
                timers.setElementAt(new Integer(j), i);
            }
        }
    }

    private static int getBaseTime(int i) {
        if (i >= 0 && i < baseTimes.size()) {
            return ((Integer)baseTimes.elementAt(i)).intValue();
        } else {
            return -1;
        }
    }

    private static int getTimer(int i) {
        // Bounded by activeFlags, which has the same length as timers because opcode 30 adds to
        // all four vectors.
        if (i >= 0 && i < activeFlags.size()) {
            return ((Integer)timers.elementAt(i)).intValue();
        } else {
            return -1;
        }
    }

    private static boolean getActiveFlag(int i) {
        if (i >= 0 && i < activeFlags.size()) {
            return ((Boolean)activeFlags.elementAt(i)).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Empties all four timer vectors together so their indexes stay aligned.
     */
    private static void clearTimers() {
        baseTimes.removeAllElements();
        timers.removeAllElements();
        targetIds.removeAllElements();
        activeFlags.removeAllElements();
    }

    /**
     * Copies text while replacing a slash, a letter and a digit: /s followed by a digit gives that
     * parameter, /t followed by a digit gives that timer formatted by MathUtil.formatTime, and /w
     * followed by a digit gives that property text. For example, "Score /s0!" with parameter 0 at
     * 12 gives "Score 12!". A code whose value is missing adds nothing.
     */
    public static String expandTemplate(String s) {
        String s1 = "";
        int i = s.length();
        for (int j = 0; j < i; j++) {
            if (s.charAt(j) != '/') {
                s1 = (new StringBuffer()).append(s1).append(s.charAt(j)).toString();
                continue;
            }
            // A slash at the very end is dropped.
            if (j + 1 >= i) {
                continue;
            }
            switch(s.charAt(j + 1)) {
            case 's':
                // Only with a character after the letter are three characters used up; "/s" at the
                // end drops the slash, and the s is copied on the next pass.
                if (i > j + 2) {
                    switch(s.charAt(j + 2)) {
                    case '0':
                        if (intParams.size() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(0)).toString();
                        }
                        break;

                    case '1':
                        if (intParams.size() > 1) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(1)).toString();
                        }
                        break;

                    case '2':
                        if (intParams.size() > 2) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(2)).toString();
                        }
                        break;

                    case '3':
                        if (intParams.size() > 3) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(3)).toString();
                        }
                        break;

                    case '4':
                        if (intParams.size() > 4) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(4)).toString();
                        }
                        break;

                    case '5':
                        if (intParams.size() > 5) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(5)).toString();
                        }
                        break;

                    case '6':
                        if (intParams.size() > 6) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(6)).toString();
                        }
                        break;

                    case '7':
                        if (intParams.size() > 7) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(7)).toString();
                        }
                        break;

                    case '8':
                        if (intParams.size() > 8) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(8)).toString();
                        }
                        break;

                    case '9':
                        if (intParams.size() > 9) {
                            s1 = (new StringBuffer()).append(s1).append(getIntParam(9)).toString();
                        }
                        break;
                    }
                    // Skips the letter and the character after it, so with the loop's own step all
                    // three are used, even when the third is not a digit; "/sa" then adds nothing.
                    j += 2;
                }
                break;

            case 't':
                if (i > j + 2) {
                    switch(s.charAt(j + 2)) {
                    case '0':
                        if (timers.size() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(0))).toString();
                        }
                        break;

                    case '1':
                        if (timers.size() > 1) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(1))).toString();
                        }
                        break;

                    case '2':
                        if (timers.size() > 2) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(2))).toString();
                        }
                        break;

                    case '3':
                        if (timers.size() > 3) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(3))).toString();
                        }
                        break;

                    case '4':
                        if (timers.size() > 4) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(4))).toString();
                        }
                        break;

                    case '5':
                        if (timers.size() > 5) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(5))).toString();
                        }
                        break;

                    case '6':
                        if (timers.size() > 6) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(6))).toString();
                        }
                        break;

                    case '7':
                        if (timers.size() > 7) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(7))).toString();
                        }
                        break;

                    case '8':
                        if (timers.size() > 8) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(8))).toString();
                        }
                        break;

                    case '9':
                        if (timers.size() > 9) {
                            s1 = (new StringBuffer()).append(s1).append(MathUtil.formatTime(getTimer(9))).toString();
                        }
                        break;
                    }
                    j += 2;
                }
                break;

            case 'w':
                if (i > j + 2) {
                    switch(s.charAt(j + 2)) {
                    case '0':
                        if (wapProps[0] != null && wapProps[0].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[0]).toString();
                        }
                        break;

                    case '1':
                        if (wapProps[1] != null && wapProps[1].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[1]).toString();
                        }
                        break;

                    case '2':
                        if (wapProps[2] != null && wapProps[2].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[2]).toString();
                        }
                        break;

                    case '3':
                        if (wapProps[3] != null && wapProps[3].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[3]).toString();
                        }
                        break;

                    case '4':
                        if (wapProps[4] != null && wapProps[4].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[4]).toString();
                        }
                        break;

                    case '5':
                        if (wapProps[5] != null && wapProps[5].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[5]).toString();
                        }
                        break;

                    case '6':
                        if (wapProps[6] != null && wapProps[6].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[6]).toString();
                        }
                        break;

                    case '7':
                        if (wapProps[7] != null && wapProps[7].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[7]).toString();
                        }
                        break;

                    case '8':
                        if (wapProps[8] != null && wapProps[8].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[8]).toString();
                        }
                        break;

                    case '9':
                        if (wapProps[9] != null && wapProps[9].length() > 0) {
                            s1 = (new StringBuffer()).append(s1).append(wapProps[9]).toString();
                        }
                        break;
                    }
                    j += 2;
                }
                break;

            // For any other letter the slash is kept, and the letter is copied on the next pass,
            // so "/x" stays "/x".
            default:
                s1 = (new StringBuffer()).append(s1).append(s.charAt(j)).toString();
                break;
            }
        }

        return s1;
    }

    /**
     * Clears every slot first, so an exception partway through leaves the slots not yet read as
     * null rather than keeping older texts.
     */
    private static void loadWapProps() {
        for (int i = 0; i < slotCount; i++) {
            wapProps[i] = null;
        }

        try {
            for (int j = 0; j < slotCount; j++) {
                wapProps[j] = GameCanvas.getMidlet().getAppProperty((new StringBuffer()).append("Q_WAP_").append(j).toString());
            }

        } catch (Exception _ex) {
        }
    }

    /**
     * Reads only the first boolean of the record, which saveState writes as the sound-enabled
     * flag; it returns true only when the record can be read and that flag is true, and false on
     * any exception.
     */
    public static boolean hasSavedGame() {
        boolean flag = false;
        try {
            DataInputStream datainputstream;
            flag = (datainputstream = GameCanvas.loadRecord("game")).readBoolean();
            datainputstream.close();
        } catch (Exception _ex) {
            return false;
        }
        return flag;
    }

    /**
     * Must read exactly what saveState writes, in the same order. The counts of widgets,
     * parameters and timers come from the current vectors, so they must match those at save time.
     * Returns true when saving is turned off, and false on any read error, with the values read
     * before the error left in place.
     */
    private boolean restoreState() {
        if (persistDisabled) {
            return true;
        }
        DataInputStream datainputstream = GameCanvas.loadRecord("game");
        try {
            GameController.setSoundEnabled(datainputstream.readBoolean());
            bgFilled = datainputstream.readBoolean();
            bgColor = datainputstream.readInt();
            musicOn = datainputstream.readBoolean();
            pageIndex = datainputstream.readInt();
            // Each widget reads its own part of the stream in list order, the same order save
            // wrote them in.
            for (int i = 0; i < objects.size(); i++) {
                ((Widget)objects.elementAt(i)).load(datainputstream);
            }

            for (int j = 0; j < intParams.size(); j++) {
                setIntParam(j, datainputstream.readInt());
            }

            // Each timer has three saved values: start value, remaining value and running flag.
            // The remaining value goes through setTimer, so a negative saved value puts the timer
            // back to its start value.
            for (int k = 0; k < timers.size(); k++) {
                int j2 = datainputstream.readInt();
                int k2 = k;
                if (k >= 0 && k2 < baseTimes.size()) {
                    baseTimes.setElementAt(new Integer(j2), k2);
                }
                setTimer(k, datainputstream.readInt());
                if (datainputstream.readBoolean()) {
                    enableFlag(k);
                } else {
                    disableFlag(k);
                }
            }

            // The saved current entry becomes current again; the entry count is read from the
            // stream, not from the page, to restore the focused flags.
            int l = datainputstream.readInt();
            gamePage.setCurrent(l);
            renderState.setLevel(gamePage.getCurrent());
            renderState.setStateIndex(datainputstream.readInt());
            int i1 = datainputstream.readInt();
            for (int l1 = 0; l1 < i1; l1++) {
                gamePage.getItem(l1).setFocused(datainputstream.readBoolean());
            }

            datainputstream.close();
        } catch (Exception _ex) {
            return false;
        } finally {
            // The record store is closed whether or not the reads succeeded.
            if (datainputstream != null) {
                try {
                    GameCanvas.closeRecordStore();
                    datainputstream.close();
                } catch (Exception _ex) {
                }
            }
        }
        return true;
    }

    /**
     * Writes the state in this order: sound flag, background flag and colour, musicOn, pageIndex,
     * each widget, each parameter, then each timer's start value, remaining value and running
     * flag, the current entry index, the render state index, the entry count and each entry's
     * focused flag. restoreState depends on this exact order.
     */
    public final void saveState() {
        if (persistDisabled) {
            return;
        }
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeBoolean(GameController.isSoundEnabled());
            dataoutputstream.writeBoolean(bgFilled);
            dataoutputstream.writeInt(bgColor);
            dataoutputstream.writeBoolean(musicOn);
            dataoutputstream.writeInt(pageIndex);
            for (int i = 0; i < objects.size(); i++) {
                ((Widget)objects.elementAt(i)).save(dataoutputstream);
            }

            for (int j = 0; j < intParams.size(); j++) {
                dataoutputstream.writeInt(getIntParam(j));
            }

            for (int l = 0; l < timers.size(); l++) {
                dataoutputstream.writeInt(getBaseTime(l));
                dataoutputstream.writeInt(getTimer(l));
                dataoutputstream.writeBoolean(getActiveFlag(l));
            }

            dataoutputstream.writeInt(gamePage.indexOfCurrent());
            dataoutputstream.writeInt(renderState.getStateIndex());
            dataoutputstream.writeInt(gamePage.getItemCount());
            for (int i1 = 0; i1 < gamePage.getItemCount(); i1++) {
                dataoutputstream.writeBoolean(gamePage.getItem(i1).isFocused());
            }

            // The whole buffer goes to the record "game" at once; any exception is swallowed, so
            // callers are never told that a save failed.
            GameCanvas.saveRecord("game", bytearrayoutputstream);
            dataoutputstream.close();
            bytearrayoutputstream.close();
        } catch (Exception _ex) {
            try {
                dataoutputstream.close();
            } catch (Exception _ex1) {
            }
            try {
                bytearrayoutputstream.close();
            } catch (Exception _ex1) {
            }
        } finally {
            try {
                dataoutputstream.close();
            } catch (Exception _ex) {
            }
            try {
                bytearrayoutputstream.close();
            } catch (Exception _ex) {
            }
        }
    }

}
