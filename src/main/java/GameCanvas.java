import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The main game window: event handling, painting, the game loop, and state
 * management for GameCore objects.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Menu state handle; starts as GameCore.titleState, read when this class is loaded.
     */
    public static GameCore menuState = GameCore.titleState;

    /**
     * Game state handle; starts as GameCore.playState, read when this class is loaded.
     */
    public static GameCore gameState = GameCore.playState;

    /** the game core driven by this canvas */
    public GameCore game = null;

    /** Touch Bar graphics presented in lower region of screen */
    public TouchBar touchBar = null;

    /** system time when game window was hidden */
    public static long hiddenAt;

    /** system time at beginning of current frame */
    private static long frameStart;

    /** milliseconds spent on the current frame */
    private static long frameTime;

    /** flag to indicate that the game is currently paused */
    public static boolean paused = false;

    /** when set, the game loop ends and the midlet is destroyed */
    public static boolean stopped = false;

    /** flag to indicate that the screen is currently being painted (or updated) */
    public static boolean painting = false;

    /** indicates that the canvas was hidden or shown again */
    public static boolean stateChanged = false;

    /** game thread */
    private Thread thread;

    /**
     * If true, the number keys 2, 4, 5, 6 and 8 act as direction and fire
     * keys.
     */
    public static boolean altKeyMap = true;

    /**
     * Set when the display size changes; the focused widget is refreshed in
     * the game loop.
     */
    public static boolean sizeDirty = false;

    /** codes returned for the number keys 0-9 */
    public int[] digitKeyMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    /** flag to indicate a repaint is required */
    public static boolean repaintRequested = false;

    /**
     * Construct a new Canvas: start the game thread and set the canvas current
     */
    public GameCanvas() {
        // Static flag: it has to be cleared here, because a previous canvas may have left it set
        // and the new loop would then exit at once.
        stopped = false;

        // create the game
        game = new GameCore();

        // prepare TouchBar
        this.touchBar = new TouchBar();

        // The current state is set before the thread starts, so the first tick already has it.
        GameCore.currentState = game;

        // show the canvas and launch the main game loop thread
        Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        // Full screen mode is set before the loop runs, so the first frames are sized to the whole
        // display.
        this.setFullScreenMode(true);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Bring the canvas into view
     */
    public final void restoreDisplay() {
        // This only acts while paused, so calling it on a visible canvas does nothing.
        if (paused) {
            paused = false;
            Display.getDisplay(CMIDlet.midlet).setCurrent(this);
            this.setFullScreenMode(true);
        }
    }

    /** Pause the game */
    public static final void pause() {
        paused = true;
    }

    /**
     * Run the main game loop: process user input, update the current state, and
     * paint the canvas.
     */
    public final void run() {

        // Frame loop
        try {
            // Execute until stopped
            while (!stopped) {
                // The frame start time is taken before any work, so frameTime covers input, logic
                // and painting.
                frameStart = System.currentTimeMillis();

                // If game is displayed:
                if (isShown()) {
                    // Repaint display from main thread before executing game
                    // logic
                    if (GameCanvas.repaintRequested) {
                        // Reset flag
                        GameCanvas.repaintRequested = false;
                        // A repaint asked for by showNotify is done before tick, so the restored
                        // screen shows before the game logic moves on.
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Tick runs only while the canvas is shown; a hidden canvas pauses the game
                    // instead.
                    this.game.tick(); // update game state

                    // Widgets are not refreshed in mode 1, and the flag stays set until a frame
                    // outside mode 1 handles it.
                    if (GameCore.mode != 1
                            && GameCanvas.sizeDirty) {
                        // Requires widget refresh.
                        // Update focused widget size before rendering.
                        if (Widget.focused != null) {
                            // Setting focus on the same widget again makes it lay out for the new
                            // size.
                            GameCore.setFocus(Widget.focused);
                        }

                        // The flag is cleared only after the refresh, so a size change during mode
                        // 1 is not lost.
                        GameCanvas.sizeDirty = false;
                    }

                    // paint newly updated frame, unless abandoned
                    if (!GameCanvas.painting) {
                        // This is skipped while paint is still running, so repaints do not stack
                        // up.
                        this.repaint();
                        this.serviceRepaints();
                    }

                } else {
                    // permit GameCore object to become aware of game pause
                    GameCore.pauseGame();
                    // Each hidden frame sets this again, so it stays true for as long as the
                    // canvas is hidden.
                    GameCanvas.stateChanged = true;
                }

                // Detect low memory condition
                int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
                // Under 100 KB free (freeMemory divided by 1024), a collection is asked for.
                if (freeMemory < 100) {
                    System.gc();
                }

                frameTime = System.currentTimeMillis() - frameStart;
                // A negative time (clock set back) or a frame of 50 ms or more skips the wait. For
                // example, 30 ms of work gives a 20 ms wait, so the loop aims at about 20 frames a
                // second.
                if (frameTime >= 0 && frameTime < 50) {
                    // wait out the rest of the 50 ms frame
                    synchronized (this) {
                        // Waiting on this monitor lets another thread call notify to cut the wait
                        // short.
                        this.wait(50 - frameTime);
                    }
                } else {
                    // still do something functionally similar
                    // to Thread.sleep(0L);
                    Thread.yield();
                }

            } // end process frame

            // exit midlet when game is stopped
            CMIDlet.midlet.destroyApp(true);

        } catch (Exception e) {
            // Any exception ends the loop without calling destroyApp.
            return;
        }
    }

    /** Performs manual garbage collection on Images and the loader object. */
    public final void release() {
        // Each image slot is cleared before the array itself, so no one still holding the array
        // keeps the images alive.
        for (int i = GameCore.images.length - 1; i >= 0; i--) {
            GameCore.images[i] = null;
        }
        GameCore.assetCache = null;
        GameCore.loader = null;
        GameCore.images = null;
        thread = null;
        game = null;
        System.gc();
    }

    /**
     * Paints the canvas: Draws the wrong-orientation screen or the game screen.
     *
     * @param graphics
     *            the graphics context
     */
    public final void paint(Graphics graphics) {
        // flag indicates that painting is underway
        GameCanvas.painting = true;

        // The layout needs a width of exactly 240; any other width shows only the image in slot
        // 54.
        if (this.getWidth() != 240) {
            // display is not 240 wide: draw a centered image on black
            graphics.setClip(0, 0, this.getWidth(),
                    240);
            // The filled area is 240 high whatever the canvas height is.
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(),
                    240);
            if (GameCore.images[54] != null) {
                // The image is centered in a 372 by 240 area, not in the real canvas width.
                graphics.drawImage(
                        GameCore.images[54],
                        (372 - GameCore.images[54]
                                .getWidth()) / 2,
                        (240 - GameCore.images[54]
                                .getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            // done painting here
            GameCanvas.painting = false;
        } else {
            // game content
            game.paint(graphics);

            // Touch Bar
            if (this.touchBar != null
                    && GameCore.mode != 1) {
                // The Touch Bar is not drawn in mode 1.
                touchBar.draw(graphics);
            }

            // done painting
            GameCanvas.painting = false;
        }
    }

    /**
     * Instructs GameCanvas that it has been hidden from the user (it has been
     * obscured or exited)
     */
    public final void hideNotify() {
        // This order matters: the game is paused and told before hiddenAt is stored, and
        // showNotify uses hiddenAt to tell whether a resume is needed.
        GameCanvas.stateChanged = true;

        GameCore.pauseGame();

        GameCore.onHide(-1000);

        GameCanvas.hiddenAt = System.currentTimeMillis();
        GameCanvas.paused = true;
    }

    /**
     * Instructs GameCanvas that it has become visible after a period of
     * invisibility
     */
    public final void showNotify() {
        // flag that we will definitely need to repaint
        GameCanvas.repaintRequested = true;
        // paused is cleared at the end in every case, even if hiddenAt was 0.
        GameCanvas.stateChanged = true;

        // A zero hiddenAt means no hide was recorded, so resume handling is skipped and onShow is
        // not called twice.
        if (GameCanvas.hiddenAt != 0) {

            // store correction value in resumeTime
            GameCore.resumeTime = System.currentTimeMillis();

            GameCore.onShow(-1000);
            // hiddenAt is reset so the next showNotify without a hide skips the resume.
            GameCanvas.hiddenAt = 0;
        }
        GameCanvas.paused = false;

        if (Widget.focused != null) {
            // refresh the focused widget
            GameCore.setFocus(Widget.focused);
        }

        // The repaint is forced right away, not left for the game loop, so the screen is up to
        // date as soon as it shows.
        this.repaint();
        this.serviceRepaints(); // force repaint to take effect immediately
    }

    /**
     * Translate key presses and pass the key to the game.
     *
     * @param rawKeyCode
     *            the key's integer token
     */
    public final void keyPressed(int rawKeyCode) {

        // Return if game controls are paused
        if (!GameCore.keysEnabled) {
            // While keys are disabled, presses are dropped, not queued for later.
            return;
        }

        // Keys that are not mapped are queued as -1.
        GameCore.queueKey(this.mapKey(rawKeyCode));

        // follow every real key with code 20
        if (rawKeyCode != 0) {
            // Every real key is followed by code 20, so there are two queue entries for each
            // press.
            GameCore.queueKey(20);
        }
    }

    /**
     * Ignore repeated key events
     *
     * @param rawKeyCode
     *            ignored
     */
    public final void keyRepeated(int rawKeyCode) {
        // Nothing to do
    }

    /**
     * Ignore key release events
     *
     * @param keyCode
     *            ignored
     */
    public final void keyReleased(int keyCode) {
        // Nothing to do
    }

    /**
     * Handle pointer events
     *
     * @param x
     *            the touch X co-ordinate
     * @param y
     *            the touch Y co-ordinate
     */
    public final void pointerPressed(int x, int y) {
        // touch bar layout
        if (this.touchBar != null) {
            // check for domain of Touch Bar and pass button id
            if (y > 260) {
                // Only touches below y = 260 (the Touch Bar area) are turned into keys.
                GameCore.queueKey(
                        this.touchBar.slotAt(x, y));

                // As with keys, each touch slot is followed by code 20.
                GameCore.queueKey(20);
            }
        }

        // slot code 70 switches the Touch Bar layout
        if (GameCore.isKeyHeld(70)) {
            // Slot code 70 switches the layout. The key is released right away, so one tap gives
            // one toggle.
            this.touchBar.toggleLayout();
            GameCore.releaseKey(70);
        }
    }

    /**
     * Detect display width changes (e.g., after mode switch)
     *
     * @param w
     *            display width
     * @param h
     *            display height
     */
    public final void sizeChanged(int w, int h) {
        // first: flag changes into the game state
        GameCanvas.sizeDirty = true;

        // A width of 240 resumes a paused game; any other width hides a running one. If neither
        // case applies, only sizeDirty is set.
        if (GameCanvas.paused && (w == 240)) {
            this.showNotify();
            this.repaint();
            this.serviceRepaints();
        } else if (!GameCanvas.paused && w != 240) {
            this.hideNotify();
            this.repaint();
            this.serviceRepaints();
        }

    }

    /**
     * Map the key codes and key events into key constants
     *
     * @param keyCode
     *            the key's integer token
     * @return the symbolic key code
     */
    private final int mapKey(int keyCode) {
        // number keys 2, 4, 5, 6 and 8 double as direction and fire keys
        if (GameCanvas.altKeyMap) {
            // These checks come before digitKeyMap, so while altKeyMap is true, 2, 4, 5, 6 and 8
            // always give direction and fire codes.
            switch (keyCode) {
            case Canvas.KEY_NUM2:
                return 12;
            case Canvas.KEY_NUM4:
                return 14;
            case Canvas.KEY_NUM5:
                return 18;
            case Canvas.KEY_NUM6:
                return 15;
            case Canvas.KEY_NUM8:
                return 13;
            default:
                // fall through to other key handler
            }
        }

        // Number keys 0-9 go through digitKeyMap
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 through KEY_NUM9 are consecutive values, so subtracting KEY_NUM0 gives an
            // index from 0 to 9.
            return this.digitKeyMap[keyCode - Canvas.KEY_NUM0];
        }

        // Action keys (device-specific key codes):
        switch (keyCode) {
        case Canvas.KEY_STAR:
            return 10;
        case Canvas.KEY_POUND:
            return 11;
        case -1:
            return 12;
        case -2:
            return 13;
        case -3:
            return 14;
        case -4:
            return 15;
        case -6:
            return 16;
        case -7:
            return 17;
        case -5:
        // Code 13 gives the same key as -5 (18).
        case 13:
            return 18;
        case -8:
            return 19;
        default:
            // fall through to key handler
        }

        // return an invalid key code
        return -1;
    }
}
