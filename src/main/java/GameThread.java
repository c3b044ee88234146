/**
 * Runs the game loop on its own thread. It installs the controller as the current scene, then
 * loops while GameCanvas.inactive stays true. On each pass it pauses when the canvas is hidden and
 * resumes when a redraw is pending. While GameCanvas.shown is set, it updates the controller with
 * the last pass's milliseconds, repaints, waits for the paint and times the pass. Once the loop
 * ends, it opens any pending message through platformRequest and destroys the midlet.
 */
final class GameThread extends Thread {
    private final GameCanvas midlet;

    private GameThread(GameCanvas os, byte unused) {
        this.midlet = os;
    }

    public final void run() {
        GameCanvas.inactive = true;
        GameCanvas.currentScene = GameController.getInstance(GameCanvas.getMidletRef());
        GameCanvas.shown = true;
        GameCanvas.counter = 0;
        GameCanvas.lastTime = System.currentTimeMillis();
        while (GameCanvas.inactive) {
            if (!this.midlet.isShown()) {
                GameCanvas.pauseGame();
            } else {
                if (GameCanvas.notShown) {
                    GameCanvas.updateShownState();
                }
                if (GameCanvas.isPendingRedraw()) {
                    GameCanvas.clearPending(false);
                    GameCanvas.resumeGame();
                }
            }
            if (GameCanvas.shown) {
                try {
                    sleep(1L);
                } catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                // a frame gap of over two seconds means the application was suspended
                if (GameCanvas.canAutoPause() && GameCanvas.counter > 2000 && !GameCanvas.isPaused()) {
                    GameCanvas.pauseGame();
                }
                GameController.update(GameCanvas.counter);
                if (GameCanvas.wasDirty()) {
                    GameCanvas.clearDirty(false);
                }
                if (GameCanvas.hasPendingKeys()) {
                    // -193 is the bitwise complement of 192, that is, of bits 64 and 128.
                    GameCanvas.clearKeyBits(-193);
                }
                this.midlet.repaint();
                // serviceRepaints waits for the paint to finish, so update and paint never overlap
                // and the measured time includes painting.
                this.midlet.serviceRepaints();
                long cur = System.currentTimeMillis();
                GameCanvas.counter = (int) (cur - GameCanvas.lastTime);
                GameCanvas.lastTime = cur;
                continue;
            }
            try {
                // While hidden, the loop only polls twice a second.
                sleep(500L);
            } catch (InterruptedException t) {
                // empty catch block
            }
        }
        String url;
        if ((url = GameCanvas.getMessage()) != null) {
            try {
                GameCanvas.getMidletRef().platformRequest(url);
            } catch (Exception exception) {
                // empty catch block
            }
        }
        GameCanvas.getMidletRef().notifyDestroyed();
    }

    GameThread(GameCanvas os) {
        this(os, (byte) 0);
    }
}
