import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The engine core: the game states and their screens, events, queued keys, timers, focus,
 * painting, text, images and music. All engine state is static; an instance is a game state,
 * and the one GameCanvas makes is the engine itself, which it ticks and paints.
 */
public final class GameCore {

    // *********************************
    // States
    // *********************************

    /** the title screen: title, help text, Play and Exit */
    public static GameCore titleState = new GameCore(0);

    /** the play screen: the player's name field and Back */
    public static GameCore playState = new GameCore(1);

    public static GameCore primaryCore;

    public static GameCore secondaryCore;

    /** the state now shown; the engine itself until the first frame enters the title */
    public static GameCore currentState;

    /** in mode 1 GameCanvas draws no touch bar and refreshes no widget */
    public static int mode = 0;

    /** presses are dropped while this is false */
    public static boolean keysEnabled = true;

    /** set by GameCanvas when the canvas shows again after a hide */
    public static long resumeTime;

    /** the handset the build is for; 44 lets a numeric field start with 0 */
    public static int handsetId = 0;

    /** set while the canvas is hidden, until onShow */
    private static boolean paused = false;

    /** which screen this state builds: 0 title, 1 play */
    private final int screen;

    // *********************************
    // Events: one subscriber per event
    // *********************************

    private static Widget[] subscribers = new Widget[72];

    /**
     * An event is set by postEvent and cleared by the next tick's dispatch, whether or not it has
     * a subscriber.
     */
    private static boolean[] pending = new boolean[72];

    // *********************************
    // Keys
    // *********************************

    private static int[] keyQueue = new int[32];

    /**
     * Number of codes in keyQueue; presses beyond 32 are dropped until takeKeys frees room.
     */
    private static int keyCount = 0;

    /**
     * Indexed by key code, so every queued code must lie in 0..71.
     */
    private static boolean[] keysHeld = new boolean[72];

    /** the characters of the keys 1, 2, ... 9, 0 and #: letters first, the digit last */
    public static String[] keyChars = { "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
            "tuv8", "wxyz9", " 0", "#" };

    // *********************************
    // Timers (milliseconds)
    // *********************************

    private static int[] timerLength = new int[16];

    /**
     * The event each timer slot posts when it fires.
     */
    private static int[] timerEvent = new int[16];

    /** start time of a running timer, -1 while stopped */
    private static long[] timerStart = new long[16];

    /**
     * A kept slot stays allocated after it fires; one that is not kept is freed.
     */
    private static boolean[] timerKept = new boolean[16];

    /**
     * Slots are handed out by createTimer and freed by cancelTimer or by firing unkept.
     */
    private static boolean[] timerUsed = new boolean[16];

    // *********************************
    // Screen and painting
    // *********************************

    /** root of the screen now shown */
    public static Widget screenRoot;

    /**
     * Widgets to draw at the next partial paint. Each is queued once; beyond 32 they are dropped.
     */
    private static Widget[] repaints = new Widget[32];

    private static int repaintCount = 0;

    /** the whole game area is drawn at the next paint */
    private static boolean redrawAll = true;

    /** the name field of the play state while it shows */
    private static Widget nameField;

    /** the name typed, kept while the play state is left */
    private static byte[] playerName = TextData.defaultName;

    // *********************************
    // Text
    // *********************************

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int fontHeight = font.getHeight();

    /** pixels after every character */
    public static int charSpacing = 0;

    /** the colour each font id picks */
    private static int[] fontColors = { 0xFFFFFF, 0xFFE060 };

    // *********************************
    // Images, resources and music
    // *********************************

    public static Image[] images;

    public static AssetLoader loader;

    /** the music bytes the loader read */
    public static byte[] assetCache;

    /** position and size of the three input-field pieces */
    public static Rect inputPieceBounds = new Rect(0, 0, 6, 20);

    /** frame width, frame height, y offset, image id of each input-field piece */
    public static int[] inputLeftFrames = { 6, 20, 0, 5 };

    public static int[] inputFillFrames = { 6, 20, 0, 6 };

    public static int[] inputRightFrames = { 160, 20, 0, 7 };

    /** the music playing, null where it could not be made */
    public static Player player;

    /** master volume of the music: 0 plays the volumes as written, -127 is silence */
    public static int soundMaster = 0;

    /**
     * A state only records its screen; its widgets are built by enterState each time it is
     * entered.
     */
    private GameCore(int screen) {
        this.screen = screen;
    }

    /** Starts the engine: loader, images, the text-entry timers and the music. */
    public GameCore() {
        // The engine has no screen of its own. While currentState is the engine, the first tick
        // enters the title.
        this(-1);
        // Ids 0..54; image 54 is needed from the start.
        images = new Image[55];
        loader = new AssetLoader();
        loadImage(54);
        // Both timers are kept, so their ids stay valid after every firing.
        Widget.blinkTimerId = createTimer(500, 47, true);
        Widget.multiTapId = createTimer(1000, 48, true);
        // The bytes must be cached before playMusic, because the remapper reads assetCache.
        loader.loadMusic();
        playMusic();
    }

    // *********************************
    // Frame
    // *********************************

    /** One frame: keys, timers and per-frame events, then each pending event to its subscriber. */
    public final void tick() {
        if (currentState == this) {
            enterState(titleState);
        }
        // Key events are posted before the dispatch below, so a press is handled in this frame.
        takeKeys();
        long now = System.currentTimeMillis();
        for (int id = 0; id < timerUsed.length; id++) {
            // A start of -1 means stopped. For example, a 500 ms timer started at 1000 fires at
            // the first tick at or after 1500.
            if (timerUsed[id] && timerStart[id] >= 0 && now - timerStart[id] >= timerLength[id]) {
                timerStart[id] = -1;
                // The timer stops either way; a kept one must be started again with startTimer.
                timerUsed[id] = timerKept[id];
                postEvent(timerEvent[id]);
            }
        }
        // per-tick events
        postEvent(62);
        postEvent(63);
        postEvent(67);
        // Events go out in number order. If a handler posts a higher event, it arrives this frame;
        // a lower one waits for the next frame; its own event is lost at the clear below.
        for (int event = 0; event < pending.length; event++) {
            // The event stays pending while its handler runs, so the handler can read it.
            if (pending[event] && subscribers[event] != null) {
                subscribers[event].handleEvent(event);
            }
            pending[event] = false;
        }
    }

    /** Leaves the state shown and builds, shows and focuses the screen of state. */
    private static final void enterState(GameCore state) {
        // Leaving the play screen: editing ends, the typed name is kept, and the other key map
        // returns.
        if (nameField != null) {
            nameField.exitEditMode();
            playerName = nameField.text;
            nameField = null;
            GameCanvas.altKeyMap = true;
        }
        // A new table drops every subscriber of the old screen. Events still pending in this frame
        // go to the new screen's widgets.
        subscribers = new Widget[72];
        // Queued repaints of old widgets are dropped; setFocus below sets a full redraw.
        repaintCount = 0;
        // Cleared so that setFocus does not deactivate a widget of the old screen.
        Widget.focused = null;
        currentState = state;

        Widget root = new Widget(new Rect(0, 0, 240, 260));
        root.setColors(0x102040, -1, -1);
        // The soft-key bar is two text lines plus 10 pixels, at the bottom of the 240x260 area.
        // With fontHeight 15 it is 40 high at y 220.
        int barHeight = 2 * fontHeight + 10;
        Rect bar = new Rect(0, 260 - barHeight, 240, barHeight);
        Widget focus;
        if (state.screen == 0) {
            // The command ids 100, 102 and 101 are run by fireCommand.
            root.addChild(Widget.createMessageBox(bar, TextData.play, 100, TextData.iconText, 102,
                    TextData.exit, 101, true));
            Widget title = Widget.createAnimatedText(new Rect(10, 8, 220, fontHeight + 1),
                    TextData.title, (byte) 3, 0);
            root.addChild(title);
            focus = Widget.createTextWidget(new Rect(8, 40, 224, 8 * fontHeight + 1),
                    TextData.help, (byte) 1, true, 2);
            root.addChild(focus);
        } else {
            root.addChild(Widget.createMessageBox(bar, TextData.back, 103, null, -1, null, -1,
                    false));
            Widget prompt = Widget.createTextWidget(null, TextData.namePrompt, (byte) 1, false, 0);
            prompt.contentBounds.setPosition(20, 60);
            root.addChild(prompt);
            focus = Widget.createEditText(playerName, (byte) 0, 10, 1);
            Widget box = Widget.createInputField(focus.contentBounds.width, TextData.nameLabel);
            // The box is centred across the 240-pixel width, just below the prompt line at y 60.
            box.contentBounds.setPosition((240 - box.contentBounds.width) / 2, 64 + fontHeight);
            focus.contentBounds.alignTo(box.contentBounds, Rect.HCENTER | Rect.VCENTER);
            // the stretched middle piece is drawn under the text when it alone is drawn again
            focus.overlay = box.children[2];
            box.addChild(focus);
            root.addChild(box);
            nameField = focus;
        }
        screenRoot = root;
        focus.id = 80;
        setFocus(focus);
        // Edit mode starts only after focus is set; the other key map stays off while the name
        // field shows.
        if (nameField != null) {
            nameField.enterEditMode();
            GameCanvas.altKeyMap = false;
        }
    }

    /** Runs the command of a soft key or fire. */
    public static final void fireCommand(int event, int commandId) {
        // The event argument is not used; an unknown id does nothing.
        switch (commandId) {
        case 100: // Play
            enterState(playState);
            break;
        case 101: // Exit
            // Exit only sets the flag; the loop ends the game.
            GameCanvas.stopped = true;
            break;
        case 102: // Sound on and off
            // This toggles between full and silent. playMusic rebuilds the player, so the music
            // starts again from the beginning.
            soundMaster = soundMaster == 0 ? -127 : 0;
            playMusic();
            break;
        case 103: // Back
            enterState(titleState);
            break;
        default:
            break;
        }
    }

    // *********************************
    // Events
    // *********************************

    public static final void subscribe(Widget widget, int event) {
        // One widget per event: a later subscribe replaces the earlier one. Ids outside 0..71 are
        // ignored.
        if (event >= 0 && event < subscribers.length) {
            subscribers[event] = widget;
        }
    }

    public static final void unsubscribe(int event) {
        subscribe(null, event);
    }

    public static final void postEvent(int event) {
        if (event >= 0 && event < pending.length) {
            pending[event] = true;
        }
    }

    public static final boolean hasEvent(int event) {
        return event >= 0 && event < pending.length && pending[event];
    }

    public static final void clearEvent(int event) {
        if (hasEvent(event)) {
            pending[event] = false;
        }
    }

    // *********************************
    // Keys
    // *********************************

    /** Queues a key code from the UI thread; the code is held from now on. */
    public static final synchronized void queueKey(int code) {
        // Code -1 is ignored, and so is any press once 32 codes wait.
        if (code != -1 && keyCount < keyQueue.length) {
            keyQueue[keyCount++] = code;
            keysHeld[code] = true;
        }
    }

    /** Posts the queued codes up to and including the next 20, so a press takes one frame. */
    private static final synchronized void takeKeys() {
        // Only the first run of codes ending in 20 is posted per tick. For example, [5, 20, 8, 20]
        // posts 5 and 20 and leaves [8, 20]. With no 20 queued, nothing is posted.
        for (int taken = 0; taken < keyCount; taken++) {
            if (keyQueue[taken] == 20) {
                for (int key = 0; key <= taken; key++) {
                    postEvent(keyQueue[key]);
                    keysHeld[keyQueue[key]] = false;
                }
                keyCount -= taken + 1;
                // Moves the remaining codes to the front of the queue.
                System.arraycopy(keyQueue, taken + 1, keyQueue, 0, keyCount);
                return;
            }
        }
    }

    /**
     * Synchronized because the UI thread writes keysHeld in queueKey.
     */
    public static final synchronized boolean isKeyHeld(int code) {
        return keysHeld[code];
    }

    public static final synchronized void releaseKey(int code) {
        keysHeld[code] = false;
    }

    // *********************************
    // Timers
    // *********************************

    /** Makes a stopped timer that posts event after ms; a kept one keeps its id once it fired. */
    public static final int createTimer(int ms, int event, boolean keep) {
        // Takes the first free slot of 16. All slots taken gives -1, which startTimer, stopTimer
        // and cancelTimer ignore.
        for (int id = 0; id < timerUsed.length; id++) {
            if (!timerUsed[id]) {
                timerUsed[id] = true;
                timerLength[id] = ms;
                timerEvent[id] = event;
                timerKept[id] = keep;
                timerStart[id] = -1;
                return id;
            }
        }
        return -1;
    }

    public static final void startTimer(int id) {
        if (id != -1) {
            // Starting a running timer makes it count again from now.
            timerStart[id] = System.currentTimeMillis();
        }
    }

    public static final void stopTimer(int id) {
        if (id != -1) {
            timerStart[id] = -1;
        }
    }

    public static final void resetTimer(int id) {
        stopTimer(id);
    }

    public static final void cancelTimer(int id) {
        if (id != -1) {
            timerStart[id] = -1;
            // The id is free again and may be handed out by the next createTimer.
            timerUsed[id] = false;
        }
    }

    /** Marks the game paused while the canvas is hidden. */
    public static final void pauseGame() {
        paused = true;
    }

    /** Stops the music when the canvas is hidden. */
    public static final void onHide(int mediaTime) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            // With the player dropped, the music stays off until playMusic makes a new one.
            player = null;
        }
    }

    /** Moves the running timers on by the time the canvas was hidden and restarts the music. */
    public static final void onShow(int mediaTime) {
        if (paused) {
            // Running timers move on by the hidden time, so it does not count. For example, a
            // timer started at 1000 and hidden from 2000 to 2500 now counts from 1500.
            long hidden = resumeTime - GameCanvas.hiddenAt;
            for (int id = 0; id < timerStart.length; id++) {
                if (timerStart[id] >= 0) {
                    timerStart[id] += hidden;
                }
            }
            paused = false;
        }
        try {
            if (player != null) {
                player.setMediaTime(mediaTime);
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    /** Remaps the kept music with soundMaster and plays it from the start, looping. */
    private static final void playMusic() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            ControlRemapper music = new ControlRemapper(assetCache);
            // A player is made only when the remap succeeds; otherwise player stays null and
            // nothing plays.
            if (music.remapControlChanges(soundMaster)) {
                player = Manager.createPlayer(music.openStream(), "audio/midi");
                // A loop count of -1 repeats the music without end.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    // *********************************
    // Focus and painting
    // *********************************

    /** The focused widget lets the focus go, widget takes it, and the screen is drawn again. */
    public static final void setFocus(Widget widget) {
        if (Widget.focused != null) {
            Widget.focused.deactivate();
        }
        widget.activate();
        redrawAll = true;
    }

    /** The widget is drawn again at the next paint. */
    public static final void repaint(Widget widget) {
        // A widget already queued is not added twice.
        for (int i = 0; i < repaintCount; i++) {
            if (repaints[i] == widget) {
                return;
            }
        }
        if (repaintCount < repaints.length) {
            repaints[repaintCount++] = widget;
        }
    }

    /** The first widget of type in root's tree, root included, else null. */
    public static final Widget findWidget(int type, Widget root) {
        // The search is depth first, with children in order; a null root gives null.
        if (root == null || root.type == type) {
            return root;
        }
        for (int i = 0; i < root.childCount; i++) {
            Widget found = findWidget(type, root.children[i]);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the whole game area after a change of screen, else the widgets passed to repaint. */
    public final void paint(Graphics g) {
        if (screenRoot == null) {
            return;
        }
        // A full redraw covers every queued widget, so the queue is emptied.
        if (redrawAll) {
            redrawAll = false;
            repaintCount = 0;
            // Only the 240x260 game area is cleared and drawn.
            g.setClip(0, 0, 240, 260);
            g.setColor(0);
            g.fillRect(0, 0, 240, 260);
            screenRoot.paint(g, true, false, false);
        } else {
            for (int i = 0; i < repaintCount; i++) {
                repaints[i].paint(g, true, true, false);
            }
            repaintCount = 0;
        }
    }

    // *********************************
    // Text
    // *********************************

    /** Width of text[start..end) as drawText draws it; a newline is not measured. */
    public static final int substringWidth(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (text[i] != '\n') {
                // Bytes are read unsigned, so 0xE9 is char 233. Spacing follows every character,
                // the last included: widths 7 and 6 with spacing 2 give 17.
                width += font.charWidth((char) (text[i] & 0xFF)) + charSpacing;
            }
        }
        return width;
    }

    public static final int textWidth(byte[] text) {
        return substringWidth(text, 0, text.length);
    }

    /**
     * fontId is not used; there is one font.
     */
    public static final int charWidth(char c, int fontId) {
        return font.charWidth(c);
    }

    /** Draws text[start..end) from (x, y), top left, in the colour of fontId. */
    public static final void drawText(byte[] text, int start, int end, int x, int y, Graphics g,
            int fontId) {
        g.setFont(font);
        // fontId must be 0 (white) or 1, the only colours in fontColors.
        g.setColor(fontColors[fontId]);
        for (int i = start; i < end; i++) {
            if (text[i] != '\n') {
                char c = (char) (text[i] & 0xFF);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c) + charSpacing;
            }
        }
    }

    /** Loads image id through the loader unless it is there. */
    public static final void loadImage(int id) {
        // A missing image stays null, so each call tries to load it again.
        if (images[id] == null) {
            loader.loadImage(id);
        }
    }
}
