import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameLoopTest {

    @Test
    public void startsFullScreenRunsItsLoopAndEndsThroughDestroyApp() throws Exception {
        // Not held: the canvas's own loop ticks here.
        Harness.start();
        GameCanvas canvas = Harness.canvas;
        assertTrue(canvas.isShown());
        assertEquals(240, canvas.getWidth());
        // The screen is 372 high: the 260-pixel game area plus the touch bar.
        assertEquals(372, canvas.getHeight());
        assertSame(GameCore.titleState, GameCore.currentState);

        // the loop takes a press and ticks it to the title's help text
        Widget help = Widget.focused;
        canvas.keyPressed(Canvas.KEY_NUM8);
        // waitFor polls for up to five seconds while the loop takes the press.
        Harness.waitFor(() -> help.firstLine == 1);
        assertEquals(1, help.firstLine);

        // paused by the runtime, then started again: the canvas comes back
        CMIDlet.midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        CMIDlet.midlet.startApp();
        assertFalse(GameCanvas.paused);
        Harness.waitFor(() -> canvas.isShown());
        assertTrue(canvas.isShown());

        // the right soft key exits: the loop ends and destroyApp releases the canvas
        canvas.keyPressed(-7);
        Harness.waitFor(() -> GameCore.images == null);
        assertTrue(GameCanvas.stopped);
        assertNull(GameCore.images);
    }
}
