/*
 * Tests the engine core through the harness, which starts each test on the title by firing command
 * 103 and lets the test tick and paint frames itself. The tests cover the key queue, where a press
 * is expected to take one frame, and timers that do not count time spent hidden. They also cover
 * measuring and drawing text, and the touch bar's layouts and taps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCoreTest extends Harness {

    @Test
    public void aPressReachesItsSubscriberNextFrameAndEachPressTakesAFrame() {
        Widget help = Widget.focused;
        // Both presses are queued before any tick; takeKeys posts queued codes only up to the next
        // code 20, so the test expects one line of scrolling per tick, and a third tick with
        // nothing left.
        Harness.canvas.keyPressed(-2);
        Harness.canvas.keyPressed(Canvas.KEY_NUM8);
        assertEquals(0, help.firstLine);
        Harness.canvas.game.tick();
        assertEquals(1, help.firstLine);
        Harness.canvas.game.tick();
        assertEquals(2, help.firstLine);
        Harness.canvas.game.tick();
        assertEquals(2, help.firstLine);
    }

    @Test
    public void aTimerPostsAfterItsTimeAndNotForTimeHidden() throws Exception {
        Widget sprite = new Widget(GameCore.inputPieceBounds);
        // setSprite is given 30, the event the timer below posts; spriteData[0] is expected to go
        // from 0 to 1 only once that event arrives.
        sprite.setSprite(GameCore.inputLeftFrames, 0, 30, -1);
        sprite.edgeReached = false;
        // The 300 ms timer runs through a 500 ms hide; onShow moves its start on by resumeTime
        // minus hiddenAt, about 500, so right after the show it has counted nearly 0 ms and must
        // not fire. After 400 ms more, 400 >= 300 and it fires.
        GameCore.startTimer(GameCore.createTimer(300, 30, false));
        Harness.canvas.hideNotify();
        Thread.sleep(500);
        Harness.canvas.showNotify();
        Harness.canvas.game.tick();
        assertEquals(0, sprite.spriteData[0]);
        Thread.sleep(400);
        Harness.canvas.game.tick();
        assertEquals(1, sprite.spriteData[0]);
    }

    @Test
    public void textIsMeasuredAndDrawnInTheGameFontWithItsSpacing() {
        byte[] text = "Ab\nc".getBytes();
        int width = GameCore.font.charWidth('A') + GameCore.font.charWidth('b')
                + GameCore.font.charWidth('c');
        assertEquals(width, GameCore.textWidth(text));
        GameCore.charSpacing = 2;
        // With spacing 2, each of the three measured characters adds 2, giving 6; the newline adds
        // nothing.
        assertEquals(width + 6, GameCore.textWidth(text));
        // charSpacing is static, so it is set back before other tests measure text.
        GameCore.charSpacing = 0;

        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        // Font id 0 picks fontColors[0], white, on the black image; any white pixel must lie in
        // the column from x 10 across the width of "I".
        GameCore.drawText("I".getBytes(), 0, 1, 10, 2, g, 0);
        boolean drawn = false;
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                if (Harness.pixel(image, x, y) == 0xFFFFFF) {
                    assertTrue(x >= 10 && x < 10 + GameCore.font.charWidth('I'));
                    drawn = true;
                }
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void theTouchBarDrawsItsLayoutAndATapQueuesItsSlot() {
        Image frame = Harness.draw();
        // The game area ends at y 260 and is filled with the root's colour; y 300 lies below it in
        // the touch bar.
        assertEquals(0x102040, Harness.pixel(frame, 120, 200));
        assertEquals(0x305070, Harness.pixel(frame, 120, 300));

        // the corner slot toggles to the menu layout, and back
        Harness.canvas.pointerPressed(239, 340);
        assertEquals(3, Harness.canvas.touchBar.layout);
        assertEquals(0x406080, Harness.pixel(Harness.draw(), 120, 300));
        Harness.canvas.pointerPressed(239, 340);
        assertEquals(4, Harness.canvas.touchBar.layout);
        Harness.frames(2);

        // a tap above the bar is no key; the top-left slot is the left soft key: Play
        Harness.canvas.pointerPressed(10, 250);
        Harness.canvas.game.tick();
        assertSame(GameCore.titleState, GameCore.currentState);
        Harness.canvas.pointerPressed(10, 280);
        // The state is expected to change only on the tick after the tap.
        Harness.canvas.game.tick();
        assertSame(GameCore.playState, GameCore.currentState);
    }
}
