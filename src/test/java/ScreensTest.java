/*
 * Tests the two screens enterState builds, ticking one frame per press. It covers the title's
 * scrolling help text and its arrow widgets, and the title's two-line turns. It also covers
 * multi-tap entry in the name field and the name kept across Back and Play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreensTest extends Harness {

    @Test
    public void theTitleScrollsItsHelpTextAndTheArrowsFollow() {
        Widget help = Widget.focused;
        // findWidget returns the first widget of that type, searching from the root.
        Widget up = GameCore.findWidget(70, GameCore.screenRoot);
        Widget down = GameCore.findWidget(71, GameCore.screenRoot);
        // The help box shows 8 lines (8 * fontHeight + 1 high), and the text is expected to be
        // taller.
        assertTrue(help.bounds.height > help.contentBounds.height);
        assertFalse(up.visible);
        assertTrue(down.visible);
        for (int i = 0; i < 5; i++) {
            Harness.press(Canvas.KEY_NUM8);
        }
        // Five presses are expected to reach the last stop, where the final 8 lines fill the box.
        assertEquals(help.lineCount - 8, help.firstLine);
        // The text moves up one font height per line, so with firstLine 3 the y is -3 *
        // fontHeight.
        assertEquals(-help.firstLine * GameCore.fontHeight, help.bounds.y);
        assertTrue(up.visible);
        assertFalse(down.visible);
        for (int i = 0; i < 5; i++) {
            Harness.press(-1);
        }
        assertEquals(0, help.bounds.y);
        assertFalse(up.visible);
        assertTrue(down.visible);
    }

    @Test
    public void theTitleTakesTurnsBetweenItsTwoLines() throws Exception {
        // The message box is the root's first child, so the title is the second.
        Widget title = GameCore.screenRoot.children[1];
        assertEquals(0, title.bounds.y);
        Thread.sleep(2100);
        Harness.frames(20);
        // The box is fontHeight + 1 high, so this negative y shows the second line.
        assertEquals(title.contentBounds.height - title.bounds.height, title.bounds.y);
    }

    @Test
    public void theNameIsTypedWithMultiTapAndDeletedWithLeft() {
        Harness.press(-6);
        assertSame(GameCore.playState, GameCore.currentState);
        assertFalse(GameCanvas.altKeyMap);
        Widget name = Widget.focused;
        // Three taps of 2 stay on one character; 3 starts the next one.
        Harness.press(Canvas.KEY_NUM2);
        Harness.press(Canvas.KEY_NUM2);
        Harness.press(Canvas.KEY_NUM2);
        Harness.press(Canvas.KEY_NUM3);
        assertEquals("Cd", new String(name.text));
        Harness.press(-3);
        assertEquals("C", new String(name.text));
    }

    @Test
    public void playAndBackChangeStatesAndTheNameStays() {
        Harness.press(-6);
        Harness.press(Canvas.KEY_NUM4);
        // In the play state this soft key is Back; enterState keeps the field's text in
        // playerName.
        Harness.press(-6);
        assertSame(GameCore.titleState, GameCore.currentState);
        assertTrue(GameCanvas.altKeyMap);
        // On the title this key types nothing.
        Harness.press(Canvas.KEY_NUM4);
        Harness.press(-6);
        assertSame(GameCore.playState, GameCore.currentState);
        assertEquals("G", new String(Widget.focused.text));
    }
}
