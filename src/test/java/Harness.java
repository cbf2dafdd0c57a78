import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts CMIDlet in MicroEmulator's headless launcher, in this JVM, and drives the game frame
 * by frame: once the canvas is hidden behind an empty form, its loop no longer ticks, so a test
 * ticks and paints it itself. A test class that extends it starts each test on the title.
 */
public class Harness {

    @BeforeClass
    public static void startGame() throws Exception {
        startHeld();
    }

    @Before
    public void showTitle() {
        // fireCommand ignores its event, and 103 is Back, which enters the title.
        GameCore.fireCommand(16, 103);
    }

    static GameCanvas canvas;

    static void start() throws Exception {
        // The game starts once per JVM; every later test class reuses the same canvas.
        if (canvas == null) {
            // The system class loader gives the midlet the same GameCore statics the tests read;
            // the screen is 240x372.
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                    "--resizableDevice", "240", "372", "CMIDlet" });
            // The screen root exists once the first tick has entered the title.
            waitFor(() -> GameCore.screenRoot != null);
            canvas = CMIDlet.midlet.canvas;
        }
    }

    /** Starts the game and stops its loop's ticks, so that the test drives the frames. */
    static void startHeld() throws Exception {
        start();
        // An empty form hides the canvas, and then its loop no longer ticks.
        Display.getDisplay(CMIDlet.midlet).setCurrent(new Form(""));
        waitFor(() -> !canvas.isShown());
        Thread.sleep(200);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // This gives up after 100 × 50 ms without failing, so the caller's assertion reports the
        // timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Presses a key as the phone hands it to the canvas, then runs one frame. */
    static void press(int rawKeyCode) {
        canvas.keyPressed(rawKeyCode);
        canvas.game.tick();
    }

    /** Runs count frames. */
    static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            canvas.game.tick();
        }
    }

    /** Paints a frame into a white image the size of the screen. */
    static Image draw() {
        // A mutable image starts white.
        Image image = Image.createImage(240, 372);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so a pixel compares as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
