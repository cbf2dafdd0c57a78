import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone's runtime loads: it creates the game canvas and hands on the
 * runtime's pause, resume and destroy calls.
 */
public final class CMIDlet extends MIDlet {

    /** the running midlet, read by GameCanvas for its Display */
    public static CMIDlet midlet;

    /** the game window, made on the first start */
    public GameCanvas canvas = null;

    public final void startApp() {
        midlet = this;
        // startApp runs again after pauseApp. Only the first run builds the canvas; later runs
        // give the existing one the display back.
        if (canvas == null) {
            // An empty screen is made current first, so the canvas's showNotify finds a current
            // displayable when it services its repaint.
            Display.getDisplay(this).setCurrent(new Form(""));
            canvas = new GameCanvas();
        } else {
            canvas.restoreDisplay();
        }
    }

    public final void pauseApp() {
        // Only the canvas is told; the midlet keeps its own state.
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // The loop ends; a call from the loop itself has already seen it set.
        GameCanvas.stopped = true;
        if (canvas != null) {
            canvas.release();
        }
        // This tells the runtime the midlet has ended; the runtime does not call destroyApp again
        // for it.
        notifyDestroyed();
    }
}
