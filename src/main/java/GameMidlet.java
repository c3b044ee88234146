/*
 * Creates the canvas, makes it current and starts its game loop on the first start only.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and starts its loop once.
 */
public final class GameMidlet extends MIDlet {
    private GameCanvas canvas = null;

    protected final void startApp() {
        // A later startApp, as after a pause, finds the canvas and does nothing.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGame(Display.getDisplay(this));
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
