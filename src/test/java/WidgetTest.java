/*
 * Each test drives widgets through Harness, where press feeds one key code, draw renders and
 * returns a frame, and frames advances time, then checks focus, text, geometry, sprite frames,
 * colours or scrolling. Tests share static state (Widget.focused, GameCore.screenRoot,
 * GameCore.currentState), so each one sets the root and focus itself before pressing keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WidgetTest extends Harness {

    @Test
    public void keyZeroNoLongerTypesOnceEditingEnds() {
        Harness.press(-6);
        // The focused widget is read after the first press, so name is whatever widget holds focus
        // once that key is handled.
        Widget name = Widget.focused;
        Harness.press(Canvas.KEY_NUM2);
        assertEquals("A", new String(name.text));
        name.exitEditMode();
        Harness.press(Canvas.KEY_NUM0);
        // The text stays "A" because editing has ended, so the 0 key adds nothing.
        assertEquals("A", new String(name.text));
    }

    @Test
    public void placeOutsideTopEndsWhereTheOtherBegins() {
        Rect rect = new Rect(0, 0, 10, 5);
        rect.placeOutside(new Rect(0, 20, 10, 10), Rect.TOP);
        // The other rect's top edge is at y 20, so the placed rect, 5 tall, must end exactly
        // there.
        assertEquals(20, rect.getBottom());
    }

    @Test
    public void focusMovesAlongLinksRecolouringAndRedrawingBothAndFireRunsTheCommand() {
        Widget root = new Widget(new Rect(0, 0, 240, 260));
        root.setColors(0x102040, -1, -1);
        Widget a = new Widget(new Rect(20, 20, 100, 20));
        Widget b = new Widget(new Rect(20, 60, 100, 20));
        a.addFlags(8 | 128 | 1024);
        b.addFlags(8 | 128 | 1024);
        a.downLink = b;
        b.upLink = a;
        a.commandId = 100;
        root.addChild(a);
        root.addChild(b);
        GameCore.screenRoot = root;
        // The root is set before focus and drawing, so the first frame is drawn with a already
        // focused.
        GameCore.setFocus(a);
        Harness.draw();

        Harness.press(-2);
        // The -2 press moves focus along a's downLink, as the assertion shows.
        assertSame(b, Widget.focused);
        Image frame = Harness.draw();
        // (30, 30) lies inside a, (30, 60) lies on b's top row, and (200, 200) lies only in the
        // root.
        assertEquals(0x351755, Harness.pixel(frame, 30, 30));
        assertEquals(0x9FB3E0, Harness.pixel(frame, 30, 60));
        assertEquals(0xFFFFFF, Harness.pixel(frame, 200, 200));

        Harness.press(-1);
        assertSame(a, Widget.focused);
        Harness.press(-5);
        // Firing while a is focused runs its command 100, which leaves the game in playState.
        assertSame(GameCore.playState, GameCore.currentState);
    }

    @Test
    public void spriteFramesShowWhichLinkedWidgetHasTheFocusEvenPastATimedOnesEnd() {
        // b: two frames of one tick each, stepped every frame, not looping
        int[] timed = { 0, 0, 2, -1, -1, 1, 0, 6, 20, 5, 0, 1, 0, 1, 6, 1 };
        Widget a = new Widget(GameCore.inputPieceBounds);
        Widget b = new Widget(GameCore.inputPieceBounds);
        a.setSprite(GameCore.inputLeftFrames, 1, -1, -1);
        b.setSprite(timed, 0, 62, -1);
        a.addFlags(8 | 256);
        b.addFlags(8 | 256);
        a.rightLink = b;
        b.leftLink = a;
        GameCore.setFocus(a);
        Harness.press(-4);
        assertSame(b, Widget.focused);
        // Frame 0 marks the widget that lost focus and frame 1 the one that gained it.
        assertEquals(0, a.spriteData[0]);
        assertEquals(1, b.spriteData[0]);

        Harness.frames(5);
        Harness.press(-3);
        // Both five-frame waits run past the end of b's non-looping two-tick sequence, yet the
        // focus frames must still switch.
        Harness.frames(5);
        assertSame(a, Widget.focused);
        assertEquals(1, a.spriteData[0]);
        assertEquals(0, b.spriteData[0]);
    }

    @Test
    public void theListScrollsTheFocusedItemIntoViewAndTheArrowsShowItsEnds() {
        // the README's example
        Widget root = new Widget(new Rect(0, 0, 240, 260));
        root.setColors(0x102040, -1, -1);
        root.addChild(Widget.createMessageBox(new Rect(0, 224, 240, 36), TextData.back, 103,
                null, -1, null, -1, true));
        Widget list = new Widget(new Rect(20, 20, 200, 30));
        list.addFlags(16384);
        list.fontId = 3;
        for (int i = 0; i < 5; i++) {
            Widget item = Widget.createTextWidget(new Rect(0, 15 * i, 200, 15),
                    ("Item " + i).getBytes(), (byte) 1, false, 2);
            if (i > 0) {
                // Links are set before addChild, so children[i - 1] is the item added on the
                // previous pass.
                item.upLink = list.children[i - 1];
                list.children[i - 1].downLink = item;
            }
            list.addChild(item);
        }
        // The height becomes 75, five rows of 15 each.
        list.bounds.setSize(-1, 75);
        list.children[0].addFlags(32768);
        list.children[0].id = 80;
        GameCore.subscribe(list, 12);
        GameCore.subscribe(list, 13);
        root.addChild(list);
        GameCore.screenRoot = root;
        GameCore.setFocus(list.children[0]);

        Widget up = GameCore.findWidget(70, root);
        Widget down = GameCore.findWidget(71, root);
        Harness.press(-2);
        assertSame(list.children[1], Widget.focused);
        // Flag 32768, set on the first item, follows the focus to the next item.
        assertTrue(list.children[1].hasFlag(32768));
        assertFalse(list.children[0].hasFlag(32768));
        for (int i = 0; i < 3; i++) {
            Harness.frames(10);
            Harness.press(-2);
        }
        Harness.frames(10);
        assertSame(list.children[4], Widget.focused);
        // With a height of 75, a y of 30 - 75 = -45 puts the list's bottom at 30.
        assertEquals(30 - 75, list.bounds.y);
        assertTrue(up.visible);
        // At the last item only the up arrow shows; at the first item, below, only the down arrow
        // shows.
        assertFalse(down.visible);

        for (int i = 0; i < 4; i++) {
            Harness.press(-1);
            Harness.frames(10);
        }
        assertSame(list.children[0], Widget.focused);
        assertEquals(0, list.bounds.y);
        assertFalse(up.visible);
        assertTrue(down.visible);
    }
}
