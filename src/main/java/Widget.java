/*
 * Builds and drives a tree of on-screen elements for a MIDP Graphics canvas. Each Widget has a
 * contentBounds rectangle placed relative to its parent's scrolled origin and a bounds rectangle
 * whose x and y act as a scroll offset inside it; flag bits switch on draw ops, sprite animation,
 * laid-out text, an editable text buffer, focus links and scrolling modes. Factory methods
 * assemble labels, message boxes with soft-key items and scroll arrows, and framed input fields,
 * and subscribe widgets to numbered GameCore events. GameCore routes events to handleEvent, which
 * updates state, marks the widget dirty and asks GameCore to repaint; paint then walks the parent
 * chain to find the absolute origin and clip before drawing and recursing into children. Static
 * fields (focus, caret, key and timer state, the ancestor stack) are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget {
	/**
	 * Copied once when the class is initialised, so later reassignments of the GameCore fields are
	 * not seen through these.
	 */
	public static GameCore primaryCore = GameCore.primaryCore;
	public static GameCore secondaryCore = GameCore.secondaryCore;
	/**
	 * Set by activate, enterEditMode and the list handler; the list handler (flag 16384)
	 * dereferences it, so it must be non-null before events 12 or 13 reach such a widget.
	 */
	public static Widget focused = null;
	/**
	 * Full content size; x and y start at 0 and are added after clipping, so negative y scrolls
	 * content upward inside contentBounds.
	 */
	public Rect bounds;
	/**
	 * Position relative to the parent's scrolled origin, and the visible size used as the clip
	 * rectangle.
	 */
	public Rect contentBounds;
	/**
	 * Bits used here: 1 draw ops, 2 sprite, 4 soft-key command, 8 link navigation, 16 text, 32
	 * scrollable text area, 64 edit text, 128 and 256 up/down and left/right subscriptions on
	 * activate, 512 focus image, 1024 focus colours, 2048 child sprite reset, 4096 shift children
	 * on focus, 16384 scrolling list, 32768 focus frame, 65536 auto-scrolling text.
	 */
	public int flags;
	/**
	 * When false, paint still sets the clip and may repaint the parent, but draws nothing of this
	 * widget or its children.
	 */
	public boolean visible = true;
	/**
	 * Posted as an event by activate.
	 */
	public int id;
	/**
	 * Values 70 and 71 mark the left and right scroll arrows that handleEvent looks up through
	 * GameCore.findWidget with those numbers.
	 */
	public int type = 0;
	/**
	 * Painted on top only when this widget is transparent and painted with clipParents set.
	 */
	public Widget overlay;

	/**
	 * Holds the clip rectangle while an overlay is painted; shared by all widgets.
	 */
	public static Rect clipScratch = new Rect(0, 0, 0, 0);
	/**
	 * Each entry packs bits 0-8 image id, bit 9 x sign, bits 10-18 x magnitude, bit 19 y sign,
	 * bits 20-28 y magnitude; allocated with 15 slots on the first addDrawOp.
	 */
	public int[] drawOps;
	private int drawCount = 0;
	/**
	 * Ancestor chain filled by paint and absoluteBounds: slot 0 is the widget, higher slots its
	 * parents, at most 10 levels.
	 */
	public static Widget[] pathStack = new Widget[10];
	public static int pathDepth;
	public int focusImage;
	/**
	 * Set by handleEvent steps that change appearance and cleared after the single repaint at the
	 * end of handleEvent.
	 */
	private boolean dirty = false;

	/* Navigation links */
	public Widget rightLink;
	/**
	 * Followed by handleEvent on flag-8 widgets for events 14 (left), 15 (right), 12 (up) and 13
	 * (down); the list handler uses only up and down.
	 */
	public Widget leftLink;
	public Widget upLink;
	public Widget downLink;

	/**
	 * Animation table built or copied by setSprite.
	 */
	public int[] spriteData;
	public Widget parent;
	public byte[] text;
	/**
	 * Line i spans bytes lineOffsets[i] up to lineOffsets[i + 1], so the array holds lineCount + 1
	 * used entries.
	 */
	public int[] lineOffsets;
	/**
	 * Top visible line of a flag-32 text area; bounds.y is kept at -firstLine * fontHeight.
	 */
	public int firstLine = 0;
	/**
	 * Number of laid-out lines for text widgets, but createEditText reuses it as the maximum
	 * character count.
	 */
	public int lineCount;
	/**
	 * 0xFF00FF marks a transparent widget: paint skips the fill and, with clipParents, repaints
	 * the parent first; -1 also skips the fill.
	 */
	public int backgroundColor = 0xFF00FF;
	/**
	 * When not -1, paint draws a vertical gradient from backgroundColor to this colour instead of
	 * a flat fill.
	 */
	public int gradientColor = -1;
	/**
	 * When not -1, the gradient covers half of bounds.height and a second gradient from
	 * gradientColor to this colour fills the next half.
	 */
	public int secondaryColor = -1;
	/**
	 * Read in the justify loop of paint; values below 2 stop the spacing search after one
	 * increment.
	 */
	public static int maxRetries;
	/**
	 * Passed to drawText as the font; the list handler also uses it as the pixel step per scroll
	 * event 62.
	 */
	public int fontId;
	public int padding = 0;
	/**
	 * Meaning depends on mode: for text 1 and 6 left, 2 right, 3 centred, 4 and 5 justified, 5 and
	 * 6 vertically centred; for edit text 1 is numeric; for a list 0 marks focus with a frame and
	 * 1 with colours.
	 */
	public byte alignment;
	public boolean wrapped;
	/**
	 * While false the text is a placeholder: the first key or delete replaces it with an empty
	 * buffer.
	 */
	public boolean placeholderCleared = false;
	/**
	 * Cursor blink state in edit mode; the auto-scrolling handlers reuse it as the scroll
	 * direction, true meaning content moves up.
	 */
	public boolean cursorVisible = true;
	public int timerId = -1;
	/**
	 * Insertion index into the edited text, shared by all edit fields.
	 */
	public static int caret = 0;
	/**
	 * Its expiry event 47 toggles the cursor while no character is pending.
	 */
	public static int blinkTimerId = -1;
	/**
	 * Its expiry event 48 ends the multi-tap cycle for the current key.
	 */
	public static int multiTapId = -1;
	/**
	 * Index into GameCore.keyChars produced by readKeypress, or -1.
	 */
	public static int pressedKey;
	/**
	 * -1 means the next press starts a new character; otherwise a press of the same key cycles
	 * that character.
	 */
	public static int lastKey;
	public static int tapIndex = 0;
	/**
	 * -1 means no command: activate then skips subscribing to event 18.
	 */
	public int commandId = -1;
	/**
	 * While true, step events do not advance the sprite; link navigation clears it so a transition
	 * plays until advanceIndex reports the end.
	 */
	public boolean edgeReached = true;

	/**
	 * Both rectangles are new objects, so moving one does not move the caller's Rect; bounds
	 * starts with no scroll offset.
	 */
	public Widget(Rect rect) {
		bounds = new Rect(rect);
		contentBounds = new Rect(rect);
		bounds.setPosition(0, 0);
	}

	/* Packs image id, signed x offset and signed y offset into one entry */
	public final int addDrawOp(int op, int x, int y) {
		// The first op sets flag 1 so paint decodes the list.
		if (null == drawOps) {
			addFlags(1);
			drawOps = new int[15];
			drawCount = 0;
		}
		// Example: op 35 at x -9, y 0 packs to 35 | 512 | (9 << 10) = 9763; paint reads magnitude
		// 9 and, with bit 9 set, negates it. Magnitudes above 511 spill into the next field.
		drawOps[drawCount] = op | (x < 0 ? 1 << 9 : 0)
				| (Math.abs(x) << 10) | (y < 0
				? 1 << 19 : 0)
				| (Math.abs(y) << 20);
		GameCore.loadImage(op);
		// Returns the slot just written, then counts it.
		return drawCount++;
	}

	/**
	 * Drops only the newest op and returns the new count, 0 when already empty.
	 */
	public final int removeDrawOp() {
		if (drawCount > 0) {
			return --drawCount;
		}
		return 0;
	}

	/**
	 * Returns the child's index, or -1 for null; the 20-slot array is created whenever the count
	 * is 0, so removing every child and adding again starts a fresh array.
	 */
	public final int addChild(Widget child) {
		if (null != child) {
			if (0 == childCount)
				children = new Widget[20];
			children[childCount] = child;
			child.parent = this;
			return childCount++;
		}
		return -1;
	}

	/**
	 * The removed child keeps its parent reference.
	 */
	public final void removeLastChild() {
		if (childCount > 0) childCount--;
	}
	public int childCount;
	public Widget[] children;

	/*
	 * Sets the text, breaks it into lines and fits the height to the line
	 * count
	 */

	public final void setText(byte[] data, boolean wrapped) {
		text = data;
		this.wrapped = wrapped;
		// layoutLines reads bounds.width and padding, so those must be set before the call.
		layoutLines();
		// Example: 3 lines at fontHeight 12 give a content height of 37.
		int textHeight = lineCount * GameCore.fontHeight + 1;
		bounds.setSize(-1, textHeight);
		// An unwrapped widget shrinks its visible height to the text when the box is taller.
		if (!wrapped) {
			if (contentBounds.height > textHeight)
				contentBounds.setSize(-1, textHeight);
		}
		if (wrapped) {
			// Wrapped text taller than the box becomes a scrollable area (flag 32) listening to up
			// and down; otherwise it is treated as unwrapped with visible and content heights
			// equal.
			if (bounds.height > contentBounds.height) {
				addFlags(32);
				GameCore.subscribe(this, 12);
				GameCore.subscribe(this, 13);
				return;
			}
			this.wrapped = false;
			contentBounds.height = bounds.height;
		}
	}

	public static final Widget createTextWidget(Rect dims, byte[] text,
			byte alignment, boolean wrapped, int margin) {
		Widget widget;
		if (dims != null) {
			widget = new Widget(dims);
			// The visible height is rounded down to whole lines plus 1: a height of 40 with
			// fontHeight 12 becomes 3 * 12 + 1 = 37.
			widget.contentBounds.setSize(-1, dims.height / GameCore.fontHeight
					* GameCore.fontHeight + 1);
		} else {
			// Without dimensions the box is one line tall and as wide as the text plus a margin on
			// each side.
			widget = new Widget(new Rect(0, 0, GameCore.textWidth(text) + (2
					* margin), GameCore.fontHeight + 1));
		}
		// Assigns rather than adds, so setText below may add flag 32 on top of 16.
		widget.flags = 16;
		widget.alignment = alignment;
		// Set before setText so line breaking subtracts the margin from the width.
		widget.padding = margin;
		widget.setText(text, wrapped);
		return widget;
	}

	public static final Widget createAnimatedText(Rect dims, byte[] text,
			byte alignment, int margin) {
		// Always laid out unwrapped, so long text keeps every line and scrolls instead.
		Widget widget = Widget.createTextWidget(dims, text, alignment, false, margin);
		// Only text taller than its box starts a timer on event 65, which handleEvent turns into
		// per-event scrolling on 67; flag 65536 is set either way.
		if (widget.contentBounds.height < widget.bounds.height) {
			widget.timerId = GameCore.createTimer(2000, 65, false);
			GameCore.startTimer(widget.timerId);
			GameCore.subscribe(widget, 65);
		}
		widget.addFlags(65536);
		return widget;
	}

	public static final Widget createEditText(byte[] text, byte alignment,
			int width, int font) {
		// Width is the requested character count times the width of 'm' in the chosen font.
		Rect sizes = new Rect(0, 0, GameCore.charWidth('m', font) * width, GameCore.fontHeight
				+ 2);
		/* Create text box widget */
		Widget widget = new Widget(sizes);
		widget.backgroundColor = 0xFF00FF;
		widget.flags = 64;
		widget.fontId = font;
		widget.text = text;
		// lineCount becomes the capacity checked before each insert.
		widget.lineCount = width;
		widget.alignment = alignment;
		System.arraycopy(text, 0, widget.text, 0, text.length);
		// Resets the shared key state and puts the caret after the initial text; enterEditMode
		// must still be called to receive keys.
		pressedKey = -1;
		lastKey = -1;
		caret = text.length;
		return widget;
	}

	public static final Widget createMessageBox(Rect dims, byte[] bottomLeft,
			int evtLeft, byte[] middle, int evtMiddle, byte[] bottomRight,
			int evtRight, boolean scrollable) {
		Widget messageBox = new Widget(dims);
		// Children are added in order: left item if given, middle item, right item if given, then
		// arrows of type 70 and 71.
		messageBox.type = 1;
		messageBox.addDrawOp(35, 0, 0);
		// Example: a width of 240 gives (240 - 28) / 2 - 4 = 102 pixels for each soft-key label.
		int halfWidth = (dims.width - 16 - 12) / 2 - 4;
		// The soft-key row sits fontHeight + 5 pixels above the box's bottom.
		Rect sizes = new Rect(dims.x + 4, dims.height - GameCore.fontHeight - 5,
				halfWidth, GameCore.fontHeight);
		Widget item = null;
		if (bottomLeft != null) {
			item = Widget.createTextWidget(sizes, bottomLeft, (byte) 1, false,
					0);
			item.addFlags(4);
			item.type = 93;
			messageBox.addChild(item);
			item.commandId = evtLeft;
			// The left item receives event 16 and forwards it with evtLeft through handleEvent's
			// flag-4 branch.
			GameCore.subscribe(item, 16);
		}
		item = new Widget(new Rect((dims.width - 16) / 2,
				(dims.height - 15) / 2, 16, 15));
		// Compared by reference, so only the TextData.iconText array itself selects icon image 2.
		if (middle == TextData.iconText) {
			item.addDrawOp(2, 0, 0);
		} else if (middle == null) {
			item.visible = false;
		} else {
			// A text middle item replaces the icon box, centred horizontally on the soft-key row.
			item = Widget.createTextWidget(null, middle, (byte) 1, false, 0);
			item.contentBounds.alignTo(messageBox.contentBounds, Rect.HCENTER);
			item.contentBounds.y = sizes.y;
		}
		// Added even when hidden so the arrows below can be placed against its bounds.
		messageBox.addChild(item);
		item.addFlags(4);
		item.type = 94;
		item.commandId = evtMiddle;
		// Event 18 is subscribed only when a middle command exists.
		if (evtMiddle != -1)
			GameCore.subscribe(item, 18);
		if (bottomRight != null) {
			// Shifts the row rectangle by halfWidth + 28, e.g. 102 + 28 = 130 pixels for a
			// 240-wide box.
			sizes.move(sizes.width + 16 + 12, 0);
			Widget rightItem = Widget.createTextWidget(sizes, bottomRight, (byte) 2, false,
					0);
			rightItem.addFlags(4);
			rightItem.type = 95;
			messageBox.addChild(rightItem);
			rightItem.commandId = evtRight;
			GameCore.subscribe(rightItem, 17);
		}
		/* Scroll arrows on both sides of the middle item */
		Widget arrow = new Widget(new Rect(0, 0, 9, 12));
		arrow.addDrawOp(34, -9, 0);
		// Placed just left of the middle item, vertically centred, then 3 more pixels out.
		arrow.contentBounds.placeOutside(item.contentBounds, Rect.LEFT | Rect.VCENTER);
		arrow.contentBounds.x -= 3;
		arrow.type = 70;
		arrow.visible = false;
		messageBox.addChild(arrow);
		arrow = new Widget(new Rect(0, 0, 9, 12));
		arrow.addDrawOp(34, 0, 0);
		arrow.contentBounds.placeOutside(item.contentBounds, Rect.RIGHT | Rect.VCENTER);
		arrow.contentBounds.x += 2;
		arrow.type = 71;
		// Shown at once only when the content already extends below the box.
		arrow.visible = scrollable;
		messageBox.addChild(arrow);
		return messageBox;
	}

	/*
	 * Builds a framed input field out of three sprite pieces and a text label
	 */

	public static final Widget createInputField(int fixedWidth, byte[] text) {
		// All three pieces start from the same GameCore.inputPieceBounds size.
		Widget inputLeft = new Widget(GameCore.inputPieceBounds);
		inputLeft.setSprite(GameCore.inputLeftFrames,
				0, -1, -1);
		Widget inputFill = new Widget(GameCore.inputPieceBounds);
		inputFill.setSprite(GameCore.inputFillFrames,
				0, -1, -1);
		Widget inputRight = new Widget(GameCore.inputPieceBounds);
		inputRight.setSprite(GameCore.inputRightFrames,
				0, -1, -1);
		// A negative width sizes the field to its text.
		if (fixedWidth < 0) {
			fixedWidth = GameCore.textWidth(text);
		}
		// Example: text 50 wide with 8-pixel end pieces gives a 66-pixel box.
		Rect dims = new Rect(0, 0, fixedWidth + 2 * inputLeft.contentBounds.width,
				inputLeft.contentBounds.height);
		/* Assemble parts */
		Widget inputBox = new Widget(dims);
		inputBox.addChild(inputLeft);
		inputBox.addChild(inputFill);
		// inputFill sits at the box's right edge, while inputRight is shifted past the left piece
		// and stretched to fixedWidth to span the middle.
		inputFill.contentBounds.alignTo(inputBox.contentBounds,
				Rect.RIGHT);
		inputBox.addChild(inputRight);
		inputRight.contentBounds.move(inputLeft.contentBounds.width, 0);
		inputRight.contentBounds.setSize(fixedWidth, -1);
		Widget label = Widget.createTextWidget(null, text, (byte) 1, false, 0);
		label.contentBounds.alignTo(inputBox.contentBounds,
				Rect.HCENTER | Rect.VCENTER);
		// Label is nudged down one pixel after centring.
		label.contentBounds.y++;
		label.type = 72;
		inputBox.addChild(label);
		// 2056 is flags 2048 | 8: link navigation plus resetting child sprites on focus changes.
		inputBox.addFlags(2056);
		return inputBox;
	}

	/*
	 * Turns the widget into an animated sprite. Table layout: 0 frame index,
	 * 1 frame countdown, 2 frame count, 3 step event, 4 end event, 5 step,
	 * 6 looping, 7 width, 8 height, 9 image id, 10 y offset, 11 timed frames,
	 * 12.. frame table.
	 */

	public final void setSprite(int[] spriteDef, int startFrame,
			int stepEvent, int endEvent) {
		addFlags(2);
		// A 4-entry definition (width, height, y offset, image id) becomes a 14-entry table with
		// two untimed strip frames, 0 and 1, stepping by 1 without looping.
		if (spriteDef.length == 4) {
			spriteData = new int[14];
			spriteData[7] = spriteDef[0];
			spriteData[8] = spriteDef[1];
			spriteData[9] = spriteDef[3];
			spriteData[10] = spriteDef[2];
			spriteData[4] = spriteData[3] = -1;
			spriteData[2] = 2;
			spriteData[5] = 1;
			spriteData[13] = 1;
		} else {
			spriteData = new int[spriteDef.length];
			System.arraycopy(spriteDef, 0, spriteData, 0, spriteDef.length);
		}
		// Slot 0 also receives startFrame as the starting frame index.
		spriteData[0] = startFrame; // start index
		// Timed tables (slot 11 non-zero) hold pairs of strip index and duration from slot 12, so
		// the countdown comes from the start frame's duration, e.g. slot 17 for frame 2.
		if (spriteData[11] != 0) spriteData[1] = spriteData[12 + 2 * startFrame + 1];
		spriteData[3] = stepEvent; // step event
		spriteData[4] = endEvent; // end event
		// Both rectangles become one frame in size, so the clip in paint exposes a single frame of
		// the strip.
		contentBounds.setSize(spriteData[7], spriteData[8]);
		bounds.setSize(contentBounds.width, contentBounds.height);
		if (stepEvent != -1) GameCore.subscribe(this, stepEvent);
		// The sprite's image is loaded even when no step event is given.
		GameCore.loadImage(spriteData[9]);
	}

	/**
	 * Returns true when the frame changed or wrapped; false only when a non-looping animation
	 * would leave its range, after posting the end event.
	 */
	public final boolean advanceIndex() {
		boolean link = false;
		int step = 0;
		// Untimed tables move every call by the step in slot 5.
		if (spriteData[11] == 0)
			step = spriteData[0] + spriteData[5];
		else {
			// Timed tables move only when the countdown is 0, then load the new frame's duration
			// minus one; otherwise they stay and count down. Example: frame 0, step 1, countdown 0
			// loads slot 15 minus one.
			if (spriteData[1] == 0) {
				step = spriteData[0] + spriteData[5];
				// Past the last frame this read goes out of bounds. The exception is swallowed and
				// the countdown stays at 0, so the next call steps at once.
				try {
					spriteData[1] = spriteData[12 + 2 * step + 1];
					spriteData[1]--;
				} catch (Exception ex) {
				}
			} else {
				step = spriteData[0];
				spriteData[1]--;
			}
		}
		// Non-looping: an out-of-range step leaves the frame unchanged.
		if (spriteData[6] == 0) {
			if (step < spriteData[2] && step >= 0) {
				spriteData[0] = step;
				link = true;
			} else {
				GameCore.postEvent(spriteData[4]);
				link = false;
			}
		} else {
			spriteData[0] = step;
			if (step < 0) {
				// Looping backward wraps to the last frame; slot 12 + 2 * count - 1 is that
				// frame's duration.
				spriteData[0] = spriteData[2] - 1;
				if (spriteData[11] != 0) spriteData[1] = spriteData[12 + 2 * spriteData[2] - 1];
				GameCore.postEvent(spriteData[4]); // end event
			}
			if (step >= spriteData[2]) {
				spriteData[0] = 0;
				// Looping forward wraps to frame 0 and reloads slot 13, frame 0's duration.
				if (spriteData[11] != 0) spriteData[1] = spriteData[13];
				GameCore.postEvent(spriteData[4]); // end event
			}
			link = true;
		}
		return link;
	}

	/**
	 * A negative index selects the last frame; the timed countdown is left as it was.
	 */
	public final void setIndex(int newIndex) {
		if (newIndex >= 0) {
			spriteData[0] = newIndex;
		} else {
			spriteData[0] = spriteData[2] - 1;
		}
	}

	/**
	 * Reverses activate flag by flag; the 2-pixel child shift and the focus image must be undone
	 * exactly once per activate.
	 */
	public final void deactivate() {
		if (commandId != -1) GameCore.unsubscribe(18);
		if (hasFlag(256)) {
			GameCore.unsubscribe(14);
			GameCore.unsubscribe(15);
		}
		if (hasFlag(128)) {
			GameCore.unsubscribe(12);
			GameCore.unsubscribe(13);
		}
		if (hasFlag(4096)) {
			for (int item = 0; item < childCount; item++)
				children[item].contentBounds.move(0, -2);
		}
		// Removes the newest draw op, which is the focus image only if nothing was added after
		// activate.
		if (hasFlag(512)) removeDrawOp();
	}

	public final void activate() {
		if (commandId != -1) GameCore.subscribe(this, 18);
		if (hasFlag(128)) {
			GameCore.subscribe(this, 12);
			GameCore.subscribe(this, 13);
		}
		if (hasFlag(256)) {
			GameCore.subscribe(this, 14);
			GameCore.subscribe(this, 15);
		}
		if (hasFlag(4096)) {
			for (int item = 0; item < childCount; item++)
				children[item].contentBounds.move(0, 2);
		}
		// Flag 512 shows the focusImage while focused. deactivate removes it again.
		if (hasFlag(512)) addDrawOp(focusImage, 0, 0);
		// The widget becomes the focus target before its id is posted, so handlers of that event
		// see it.
		focused = this;
		GameCore.postEvent(id);
	}

	/**
	 * Restarts both timers, puts the caret at the end and subscribes to blink 47, multi-tap 48,
	 * delete 14 and 15, events 19 and 11 and digit events 0 to 9.
	 */
	public final void enterEditMode() {
		lastKey = -1;
		GameCore.resetTimer(blinkTimerId);
		GameCore.resetTimer(multiTapId);
		GameCore.startTimer(blinkTimerId);
		GameCore.startTimer(multiTapId);
		cursorVisible = true;
		caret = text.length;
		lastKey = -1;
		GameCore.subscribe(this, 47);
		GameCore.subscribe(this, 48);

		GameCore.subscribe(this, 14);
		GameCore.subscribe(this, 15);
		GameCore.subscribe(this, 19);
		GameCore.subscribe(this, 11);
		GameCore.subscribe(this, 0);
		GameCore.subscribe(this, 1);
		GameCore.subscribe(this, 2);
		GameCore.subscribe(this, 3);
		GameCore.subscribe(this, 4);
		GameCore.subscribe(this, 5);
		GameCore.subscribe(this, 6);
		GameCore.subscribe(this, 7);
		GameCore.subscribe(this, 8);
		GameCore.subscribe(this, 9);
		focused = this;
	}

	/**
	 * Mirrors enterEditMode's subscriptions but leaves caret, text and focused as they are.
	 */
	public final void exitEditMode() {
		cursorVisible = false;
		GameCore.stopTimer(blinkTimerId);
		GameCore.stopTimer(multiTapId);
		GameCore.unsubscribe(47);
		GameCore.unsubscribe(48);
		GameCore.unsubscribe(14);
		GameCore.unsubscribe(15);
		GameCore.unsubscribe(19);
		GameCore.unsubscribe(11);
		GameCore.unsubscribe(0);
		GameCore.unsubscribe(1);
		GameCore.unsubscribe(2);
		GameCore.unsubscribe(3);
		GameCore.unsubscribe(4);
		GameCore.unsubscribe(5);
		GameCore.unsubscribe(6);
		GameCore.unsubscribe(7);
		GameCore.unsubscribe(8);
		GameCore.unsubscribe(9);
	}

	public final void addFlags(int fl) {
		flags |= fl;
	}

	public final boolean hasFlag(int fl) {
		return (flags & fl) != 0;
	}

	public final void clearFlags(int fl) {
		flags &= ~(fl);
	}

	/* Maps the pending key events to an index into the key character table */
	private final int readKeypress() {
		// Key 1 maps to 0 through key 9 to 8, key 0 to 9 and event 11 to 10; when several are
		// pending the later check wins, e.g. keys 2 and 5 give 4.
		pressedKey = -1;
		if (GameCore.hasEvent(1)) pressedKey = 0;
		if (GameCore.hasEvent(2)) pressedKey = 1;
		if (GameCore.hasEvent(3)) pressedKey = 2;
		if (GameCore.hasEvent(4)) pressedKey = 3;
		if (GameCore.hasEvent(5)) pressedKey = 4;
		if (GameCore.hasEvent(6)) pressedKey = 5;
		if (GameCore.hasEvent(7)) pressedKey = 6;
		if (GameCore.hasEvent(8)) pressedKey = 7;
		if (GameCore.hasEvent(9)) pressedKey = 8;
		if (GameCore.hasEvent(0)) pressedKey = 9;
		if (GameCore.hasEvent(11)) pressedKey = 10;
		return pressedKey;
	}

	/*
	 * Sets every animated child to its first or last frame.
	 */
	public final void resetChildIndices(boolean flip) {
		for (int widget = 0; widget < childCount; widget++) {
			if (children[widget].hasFlag(2)) children[widget].setIndex(flip ? -1 : 0);
		}
	}

	public final void handleEvent(int eventType) {
		/* Animation step */
		if (hasFlag(2) && spriteData[3] == eventType && !edgeReached) {
			if (advanceIndex()) dirty = true;
			else edgeReached = true;
		}
		// Soft-key items forward events 16, 17 and 18 with their command id.
		if (hasFlag(4) && (eventType == 16 || eventType == 17 || eventType == 18)) {
			if (commandId != -1) GameCore.fireCommand(eventType, commandId);
		}
		if (hasFlag(8)) {
			Widget relatedWidget = null;
			if (eventType == 18) GameCore.fireCommand(18, commandId);
			if (eventType == 14 && leftLink != null) relatedWidget = leftLink;
			if (eventType == 15 && rightLink != null) relatedWidget = rightLink;
			if (eventType == 12 && upLink != null) relatedWidget = upLink;
			if (eventType == 13 && downLink != null) relatedWidget = downLink;
			if (relatedWidget != null) {
				// The old widget drops its subscriptions, shift and focus image before the new one
				// takes them.
				deactivate();
				if (hasFlag(2)) {
					edgeReached = false;
					// The old sprite plays backward and the new one forward; e.g. a two-frame
					// focus sprite goes 1 to 0 on the old and 0 to 1 on the new, continuing on
					// later step events.
					this.spriteData[5] = -1;
					advanceIndex();
					relatedWidget.edgeReached = false;
					relatedWidget.spriteData[5] = 1;
					relatedWidget.advanceIndex();
				}
				/* Reset child widgets */
				if (hasFlag(2048)) {
					resetChildIndices(false); // first frame
					relatedWidget.resetChildIndices(true); // last frame
				}
				relatedWidget.activate();
				// Flag 1024 shows focus by colour. setColors does not repaint, so both are repainted
				// here.
				if (hasFlag(1024)) {
					this.setColors(0x351755, -1, -1);
					relatedWidget.setColors(0x9FB3E0, 0x193069, 0x9FB3E0);
				}
				GameCore.repaint(this);
				GameCore.repaint(relatedWidget);
			}
		}
		if (hasFlag(65536)) {
			boolean scrolled = false;
			// Event 65 marks the pause's end; the widget then listens to 67 for one-pixel steps.
			if (eventType == 65) {
				GameCore.subscribe(this, 67);
				GameCore.unsubscribe(65);
			}
			if (eventType == 67) {
				scrolled = false;
				if (cursorVisible) {
					this.bounds.y--;
					// Example: content 60 tall in a 37-high box stops scrolling up at y = 37 - 60
					// = -23, then pauses and reverses direction.
					if (this.bounds.getBottom() <= this.contentBounds.height) {
						this.bounds.y = this.contentBounds.height - this.bounds.height;
						scrolled = true;
					}
				} else {
					this.bounds.y++;
					if (this.bounds.y >= 0) {
						this.bounds.y = 0;
						scrolled = true;
					}
				}
				dirty = true;
				// At either end a new 2000-based timer on 65 starts the pause and the direction
				// flips.
				if (scrolled) {
					GameCore.unsubscribe(67);
					timerId = GameCore.createTimer(2000, 65, false);
					GameCore.startTimer(timerId);
					GameCore.subscribe(this, 65);
					cursorVisible = !cursorVisible;
				}
			}
		}

		if (hasFlag(16384)) {
			Widget activeWidget = null;
			boolean scrolled = false;
			// Up is taken only while the focused item's bottom is still below the list's scroll
			// top -bounds.y, and down only while its top is above the visible bottom.
			if (eventType == 12 && focused.upLink != null && focused.contentBounds.getBottom() > -this.bounds.y) {
				activeWidget = focused.upLink;
				focused.bounds.y = 0;
			}
			if (eventType == 13 && focused.downLink != null && focused.contentBounds.y < this.contentBounds.height - this.bounds.y) {
				activeWidget = focused.downLink;
				focused.bounds.y = focused.contentBounds.height - focused.bounds.height;
			}
			if (activeWidget != null) {
				// Alignment 0 moves the focus frame (flag 32768); 1 moves the highlight colours
				// and returns the old item to the transparent marker.
				switch (alignment) {
				case 0:
					activeWidget.addFlags(32768);
					focused.clearFlags(32768);
					break;
				case 1:
					activeWidget.setColors(0x9FB3E0, 0x193069, 0x9FB3E0);
					focused.backgroundColor = 0xFF00FF;
					break;
				default:
					break;
				}
				focused = activeWidget;
				activeWidget.bounds.y = 0;
				// Cancels the item auto-scroll timer of the previously focused item.
				if (timerId >= 0) {
					GameCore.cancelTimer(timerId);
				}
				GameCore.repaint(this);
				// Event 62 then moves the list step by step toward the new focus.
				GameCore.subscribe(this, 62);
			}
			if (eventType == 62) {
				scrolled = false;
				/* Scroll the list until the focused item is in view */
				if (focused.contentBounds.y > -this.bounds.y && this.bounds.getBottom() > this.contentBounds.height) {
					this.bounds.y -= this.fontId;
					if (focused.contentBounds.y < -this.bounds.y) {
						this.bounds.y = -focused.contentBounds.y;
						scrolled = true;
					}
					if (this.bounds.getBottom() < this.contentBounds.height) {
						this.bounds.y = this.contentBounds.height - this.bounds.height;
						scrolled = true;
					}
					dirty = true;
				} else if (focused.contentBounds.y < -this.bounds.y) {
					this.bounds.y += this.fontId;
					if (focused.contentBounds.y > -this.bounds.y) {
						this.bounds.y = -focused.contentBounds.y;
						scrolled = true;
					}
					dirty = true;
				} else scrolled = true;
				if (scrolled) {
					GameCore.unsubscribe(62);
					// Once in view, an item taller than the list's visible height starts its own
					// auto-scroll through events 64 and 63.
					if (focused.bounds.height > this.contentBounds.height) {
						timerId = GameCore.createTimer(2000, 64, false);
						GameCore.startTimer(timerId);
						GameCore.subscribe(this, 64);
					}
				}
			}
			if (eventType == 64) {
				GameCore.subscribe(this, 63);
				GameCore.unsubscribe(64);
			}
			if (eventType == 63) {
				scrolled = false;
				Widget related = focused;
				if (cursorVisible) {
					// The focused item itself scrolls 2 pixels per event 63, with the same
					// pause-and-reverse cycle as flag 65536.
					related.bounds.y -= 2;
					if (related.bounds.getBottom() <= related.contentBounds.height) {
						related.bounds.y = related.contentBounds.height - related.bounds.height - 1;
						scrolled = true;
					}
				} else {
					related.bounds.y += 2;
					if (related.bounds.y >= 0) {
						related.bounds.y = 0;
						scrolled = true;
					}
				}
				dirty = true;
				if (scrolled) {
					GameCore.unsubscribe(63);
					timerId = GameCore.createTimer(2000, 64, false);
					GameCore.startTimer(timerId);
					GameCore.subscribe(this, 64);
					cursorVisible = !cursorVisible;
				}
			}
			// Expects both scroll arrows under GameCore.screenRoot; arrows are repainted only when
			// their visibility changes or at the ends.
			Widget rightArrow = GameCore.findWidget(71, GameCore.screenRoot);
			Widget leftArrow = GameCore.findWidget(70, GameCore.screenRoot);

			if (this.bounds.y == 0) {
				leftArrow.visible = false;
				GameCore.repaint(leftArrow);
			} else if (!leftArrow.visible) {
				leftArrow.visible = true;
				GameCore.repaint(leftArrow);
			}
			if (this.bounds.getBottom() == this.contentBounds.height) {
				rightArrow.visible = false;
				GameCore.repaint(rightArrow);
			} else if (!rightArrow.visible) {
				rightArrow.visible = true;
				GameCore.repaint(rightArrow);
			}
		}

		/* Text input field handler */
		if (hasFlag(64)) {
			// Any exception in the edit handling is swallowed, leaving the buffer as already
			// changed.
			try {
				// The blink toggles only while no multi-tap character is pending.
				if (GameCore.hasEvent(47) && lastKey == -1) {
					GameCore.clearEvent(47);
					GameCore.resetTimer(blinkTimerId);
					GameCore.startTimer(blinkTimerId);
					cursorVisible = !cursorVisible;
					dirty = true;
				}
				/* Deletes a character from current widget */
				if (GameCore.hasEvent(14) || GameCore.hasEvent(15) && !placeholderCleared) {
					if (caret > 0) {
						// The placeholder is cleared with caret set to 1 so the decrement below
						// leaves it at 0.
						if (!placeholderCleared) {
							text = "".getBytes();
							caret = 1;
							placeholderCleared = true;
						} else {
							// Re-cases the letter after the deleted byte so word starts stay
							// capital. Example: "Ab Cd" with caret 3 deletes the space, lowers 'C'
							// and yields "Abcd" with caret 2.
							if (text[caret - 1] == ' ' && caret < text.length) {
								/* Check if it is capitalize */
								if (caret > 1) {

									if (text[caret - 2] != ' ' && text[caret] >= 'A' && text[caret] <= 'Z')
									/* Uncapitalize */
									text[caret] += ('a' - 'A');
								} else {
									if (text[caret] >= 'A' && text[caret] <= 'Z')
									/* Uncapitalize */
									text[caret] += ('a' - 'A');
								}
							} else {
								if (text[caret - 1] != ' ' && caret < text.length) {
									/* Capitalize */
									if (caret == 1) {
										if (text[caret] >= 'a' && text[caret] <= 'z')
										/* Capitalize */
										text[caret] -= ('a' - 'A');
									} else if (caret > 1 && text[caret - 2] == ' ') {
										if (text[caret] >= 'a' && text[caret] <= 'z')
										/* Capitalize */
										text[caret] -= ('a' - 'A');
									}
								}
							}
							/* Remove character values */
							int index = caret;
							// Shifts the tail left over the deleted byte, then copies into an
							// array one shorter.
							while (index != text.length) {
								text[index - 1] = text[index];
								index++;
							}
							byte[] transfer = new byte[text.length - 1];
							System.arraycopy(text, 0, transfer, 0, text.length - 1);
							text = transfer;
						}
						cursorVisible = true;
						GameCore.resetTimer(blinkTimerId);
						GameCore.startTimer(blinkTimerId);
						GameCore.clearEvent(47);
						GameCore.clearEvent(48);
						caret--;
						/* Repaint widget */
						dirty = true;
					}
					lastKey = -1;
				}
				/* Multi-tap timeout ends the current character */
				if (GameCore.hasEvent(48)) {
					GameCore.clearEvent(48);
					lastKey = -1;
					tapIndex = 0;
					/* Flash cursor and reset timer flag */
					GameCore.resetTimer(blinkTimerId);
					GameCore.startTimer(blinkTimerId);
					cursorVisible = !cursorVisible;
					/* Repaint widget */
					dirty = true;
				}
				pressedKey = readKeypress();
				if (pressedKey != -1) {
					/* Checks if previous key is different */
					if (pressedKey != lastKey) {
						// Keys with a single character are accepted only when alignment is not 0.
						if (GameCore.keyChars[pressedKey].length() > 1 || alignment != 0) {
							if (!placeholderCleared) {
								text = "".getBytes();
								caret = 0;
								placeholderCleared = true;
							}
							/* Add a character to current widget */
							if (text.length < lineCount) {
								/* Activates multitap chrono and draws cursor */
								GameCore.resetTimer(multiTapId);
								GameCore.startTimer(multiTapId);
								GameCore.clearEvent(48);
								cursorVisible = true;
								byte[] transfer = new byte[text.length + 1];
								System.arraycopy(text, 0, transfer, 0, caret);
								/* A) Numeric mode */
								char actualChar;
								if (alignment == 1) {
									/* Prevent first zero character from being accepted */
									actualChar = GameCore.keyChars[pressedKey].charAt(GameCore.keyChars[pressedKey].length() - 1);
									if (caret == 0 && actualChar == '0' && GameCore.handsetId != 44) return;
								} else {

									/* B) Alpha mode */
									/* Prevent space character from being accepted at first */
									actualChar = GameCore.keyChars[pressedKey].charAt(0);
									if (actualChar == ' ' && caret == 0) return;
									int previous = caret - 1;
									/* Check if it is capitalize */
									if ((previous >= 0 && text[previous] == ' ') || previous < 0) {
										if (actualChar >= 'a' && actualChar <= 'z')
										/* Capitalize */
										actualChar -= ('a' - 'A');
										if (caret < text.length && text[caret] >= 'A' && text[caret] <= 'Z')
										/* Uncapitalize */
										text[caret] += ('a' - 'A');
									}
								}
								/* Add character values */
								if (actualChar == ' ' && caret < text.length && text[caret] >= 'a' && text[caret] <= 'z')
								/* Capitalize */
								text[caret] -= ('a' - 'A');
								transfer[caret] = (byte) actualChar;
								// Shifts the rest of the text one place right of the new
								// character.
								System.arraycopy(text, caret, transfer, caret + 1, text.length - caret);
								caret++;
								text = transfer;
								/* Remember last key pressed */
								lastKey = pressedKey;
								tapIndex = 0;
								/* Repaint widget */
								dirty = true;
							}
						}
					} else {
						// Repeated presses cycle the character before the caret; numeric mode
						// ignores repeats.
						if (GameCore.keyChars[pressedKey].length() > 1 && alignment != 1) {
							/* Cycle to the next character of the same key */
							tapIndex = (tapIndex + 1) % (alignment != 0 ? GameCore.keyChars[pressedKey].length() : GameCore.keyChars[pressedKey].length() - 1);
							char actualChar = GameCore.keyChars[pressedKey].charAt(tapIndex);
							/* Check if it is capitalize */
							if (actualChar == ' ' && caret == 1) actualChar = '0';
							int previous = caret - 2;
							if (((previous >= 0 && text[previous] == ' ') || previous < 0) && (actualChar >= 'a' && actualChar <= 'z'))
							/* Capitalize */
							actualChar -= ('a' - 'A');
							if (actualChar != ' ' && caret < text.length && text[caret] >= 'A' && text[caret] <= 'Z')
							/* Uncapitalize */
							text[caret] += ('a' - 'A');
							else if (actualChar == ' ' && caret < text.length && text[caret] >= 'a' && text[caret] <= 'z')
							/* Capitalize */
							text[caret] -= ('a' - 'A');
							/* Add character values */
							text[caret - 1] = (byte) actualChar;
							/* Flash cursor and reset timer flag */
							cursorVisible = true;
							GameCore.resetTimer(multiTapId);
							GameCore.startTimer(multiTapId);
							/* Repaint widget */
							GameCore.clearEvent(48);
							dirty = true;
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		if (hasFlag(32)) {
			/* Text area handler */
			if (eventType == 12) {
				if (firstLine > 0) {
					firstLine--;
					// Example: fontHeight 12 and firstLine 2 give bounds.y -24.
					this.bounds.y = -firstLine * GameCore.fontHeight;
					/* Repaint widget */
					dirty = true;
					if (firstLine == 0) {
						Widget arrow = GameCore.findWidget(70, GameCore.screenRoot);
						arrow.visible = false;
						GameCore.repaint(arrow);
					}
					Widget arrow = GameCore.findWidget(71, GameCore.screenRoot);
					if (!arrow.visible) {
						arrow.visible = true;
						GameCore.repaint(arrow);
					}
				}
			}
			if (eventType == 13) {
				// Scrolls down while fewer lines than lineCount are covered; a visible height of
				// 37 with fontHeight 12 shows (37 - 1) / 12 = 3 full lines.
				if (firstLine + (contentBounds.height - 1) / GameCore.fontHeight < lineCount) {
					firstLine++;
					this.bounds.y = -firstLine * GameCore.fontHeight;
					/* Repaint widget */
					dirty = true;
					if (firstLine + contentBounds.height / GameCore.fontHeight >= lineCount) {
						Widget arrow = GameCore.findWidget(71, GameCore.screenRoot);
						arrow.visible = false;
						GameCore.repaint(arrow);
					}
					Widget arrow = GameCore.findWidget(70, GameCore.screenRoot);
					if (!arrow.visible) {
						arrow.visible = true;
						GameCore.repaint(arrow);
					}
				}
			}
		}
		// All changes from one event produce at most one repaint of this widget.
		if (dirty) {
			GameCore.repaint(this);
			dirty = false;
		}
	}

	public final void paint(Graphics gfx, boolean recurse, boolean clipParents,
			boolean clipped) {
		// Unclipped painting starts from the fixed 240 by 260 drawing area.
		if (!clipped) gfx.setClip(0, 0, 240, 260);
		/* Collect the chain of parents */
		pathDepth = 0;
		pathStack[pathDepth] = this;
		int absoluteX = 0;
		int absoluteY = 0;
		Widget head = this.parent;
		while (head != null) {
			pathStack[++pathDepth] = head;
			head = head.parent;
		}
		Rect rect = null;
		// Walks from the root down: each level adds its contentBounds position, narrows the clip,
		// then adds its scroll offset. Example: a parent at y 20 scrolled to -24 holding a child
		// at y 30 puts the child's origin at 26 before the child's own offset.
		for (int depth = pathDepth; depth >= 0; depth--) {
			rect = pathStack[depth].contentBounds;
			absoluteX += rect.x;
			absoluteY += rect.y;
			if (!clipped) {
				gfx.clipRect(absoluteX, absoluteY, rect.width, rect.height);
				// An empty clip means the widget is fully hidden, so nothing is drawn.
				if (gfx.getClipWidth() == 0 || gfx.getClipHeight() == 0) return;
			}
			/* Apply the scroll offset */
			absoluteX += pathStack[depth].bounds.x;
			absoluteY += pathStack[depth].bounds.y;
		}
		/* Transparent widgets repaint their parent and overlay first */
		if (clipParents && this.backgroundColor == 0xFF00FF) {
			// The parent is redrawn without recursion inside the current clip so a transparent
			// widget shows what lies behind it.
			if (this.parent != null) this.parent.paint(gfx, false, true, true);
			/* Draw overlay */
			if (null != this.overlay) {
				// The clip is saved in shared scratch, replaced with the overlay's own clip
				// intersected with it, then restored after the overlay is drawn.
				clipScratch.x = gfx.getClipX();
				clipScratch.y = gfx.getClipY();
				clipScratch.width = gfx.getClipWidth();
				clipScratch.height = gfx.getClipHeight();
				gfx.setClip(0, 0, 240, 260);
				this.overlay.absoluteBounds(gfx, false);
				gfx.clipRect(clipScratch.x, clipScratch.y, clipScratch.width, clipScratch.height);
				this.overlay.paint(gfx, false, false, true);
				gfx.setClip(0, 0, 240, 260);
				gfx.setClip(clipScratch.x, clipScratch.y, clipScratch.width, clipScratch.height);
			}
		}
		if (visible) {
			if (backgroundColor != -1 && backgroundColor != 0xFF00FF) {
				if (gradientColor == -1) {
					gfx.setColor(backgroundColor);
					gfx.fillRect(absoluteX, absoluteY, bounds.width, bounds.height);
				} else {
					/* Paint a gradient color */
					int r1 = (backgroundColor & 0xFF0000) >> 16;
					int r2 = (gradientColor & 0xFF0000) >> 16;
					int g1 = (backgroundColor & 0xFF00) >> 8;
					int g2 = (gradientColor & 0xFF00) >> 8;
					int b1 = backgroundColor & 0xFF;
					int b2 = gradientColor & 0xFF;
					// Example: black to 0x0000FF over 4 rows gives blue values 0, 63, 127 and 191.
					int length = this.contentBounds.height;
					if (secondaryColor != -1) {
						length = bounds.height >> 1;
					}
					/* Draw primary color */
					for (int loop = 0; loop < length; loop += 1) {
						int red = r1 + ((loop * (r2 - r1)) / length);
						int green = g1 + ((loop * (g2 - g1)) / length);
						int blue = b1 + ((loop * (b2 - b1)) / length);
						gfx.setColor((red << 16) | (green << 8) | blue);
						gfx.fillRect(absoluteX, absoluteY + loop, bounds.width, 1);
					}
					/* Draw secondary color */
					if (secondaryColor != -1) {
						int r3 = (secondaryColor & 0xFF0000) >> 16;
						int g3 = (secondaryColor & 0xFF00) >> 8;
						int b3 = secondaryColor & 0xFF;
						for (int loop = 0; loop < length; loop += 1) {
							int red = r2 + ((loop * (r3 - r2)) / length);
							int green = g2 + ((loop * (g3 - g2)) / length);
							int blue = b2 + ((loop * (b3 - b2)) / length);
							gfx.setColor((red << 16) | (green << 8) | blue);
							gfx.fillRect(absoluteX, absoluteY + loop + length, bounds.width, 1);
						}
					}
				}
			}
			/* Draw widget graphics */
			if (hasFlag(1)) {
				for (int loop = 0; loop < drawCount; loop += 1) {
					int op = drawOps[loop];
					int x = (op & 0x7fc00) >> 10;
					if (((op & 0x200) >> 9) != 0) x = -x;
					int y = (op & 0x1ff00000) >> 20;
					if (((op & 0x80000) >> 19) != 0) y = -y;

					gfx.drawImage(GameCore.images[op & 0x1ff],
							absoluteX + x, absoluteY + y,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			if (hasFlag(2)) {
				int stripX;
				// The image is a horizontal strip: shifting it left by frame width times the strip
				// index lets the clip expose one frame, e.g. 16 * 3 = 48 pixels for index 3.
				if (spriteData[11] == 0) {
					stripX = absoluteX - (spriteData[7]
							* spriteData[12 + spriteData[0]]);
				} else {
					stripX = absoluteX - (spriteData[7]
							* spriteData[12 + spriteData[0] * 2]);
				}
				// Slot 10 is subtracted as a vertical offset into the strip image.
				int stripY = absoluteY - spriteData[10];
				gfx.drawImage(GameCore.images[spriteData[9]], stripX, stripY,
						Graphics.TOP | Graphics.LEFT);
			}
			if (hasFlag(16)) {
				int lineHeight = GameCore.fontHeight;
				int leftoverY = 0;
				int topX = 0;
				// Alignment 6 always centres vertically, 5 only when the whole text fits; e.g. (37
				// - 2 * 12) >> 1 = 6.
				if (alignment == 6
						|| (alignment == 5
								&& bounds.height <= contentBounds.height))
					leftoverY = (contentBounds.height
							- (lineCount * lineHeight)) >> 1;
				int oldWeight = GameCore.charSpacing;
				// Rows are placed at line * lineHeight from the scrolled origin, so the text
				// area's bounds.y brings firstLine to the top; wrapped text stops at the first row
				// that would not fully fit.
				for (int line = firstLine; line < lineCount
						&& (!wrapped || ((line - firstLine + 1) * lineHeight)
								< this.contentBounds.height); line++) {
					switch (alignment) {
					case 1:
					case 6:
						topX = this.padding;
						break;
					case 2:
						topX = (bounds.width
								- GameCore.substringWidth(this.text,
										this.lineOffsets[line],
										this.lineOffsets[line + 1])) - 1
								- padding;
						break;
					case 3:
						topX = (bounds.width - GameCore.substringWidth(this.text,
										this.lineOffsets[line],
										this.lineOffsets[line + 1]))
								/ 2;
						break;
					case 4:
					case 5:
						topX = this.padding;
						/*
						 * Widen character spacing while the line is shorter
						 * than the box
						 */

						/* Not the last line, do weight */
						boolean last = (line == lineCount - 1);
						if (!last) {
							// Raises charSpacing while the line is narrower than the box, then
							// steps back once; the last line keeps normal spacing.
							while ((bounds.width - (topX * 2))
									> GameCore.substringWidth(this.text,
											this.lineOffsets[line],
											this.lineOffsets[line + 1])) {
								GameCore.charSpacing++;
								if (Widget.maxRetries < 2) break;
							}
							GameCore.charSpacing--;
						}
						break;
					default:
						break;
					}
					GameCore.drawText(this.text,
							this.lineOffsets[line],
							this.lineOffsets[line + 1], absoluteX + topX,
							absoluteY + leftoverY + (line * lineHeight),
							gfx, this.fontId);
					// Spacing is restored after every line so justification never carries over.
					GameCore.charSpacing = oldWeight;
				}
			}
			if (hasFlag(64)) {
				int lineHeight = GameCore.fontHeight;
				int textWidth = GameCore.textWidth(this.text);
				// The edit text is centred horizontally; while it is still a placeholder and the
				// cursor is on, it is drawn over a highlight block.
				int padding = (this.contentBounds.width - textWidth) >> 1;
				if (!this.placeholderCleared) {
					if (cursorVisible) {
						gfx.setColor(0x13385B);
						gfx.fillRect(absoluteX + padding, absoluteY, textWidth, lineHeight);
					}
				}
				GameCore.drawText(
						this.text, 0,
						this.text.length,
						absoluteX + padding, absoluteY,
						gfx, this.fontId);
				if (this.cursorVisible) {
					try {
						// The cursor line sits after the width of the bytes before the caret.
						padding += this.text.length > 0 ? GameCore.substringWidth(this.text,
								0,
								caret) : 0;
						gfx.setColor(0xFFFFFF);
						gfx.drawLine(absoluteX + padding, absoluteY,
								absoluteX + padding, absoluteY + lineHeight);
					} catch (Exception ex) {
					}
				}
			}
			if (hasFlag(32768)) {
				if (parent != null) {
					gfx.setColor(parent.gradientColor);
				} else gfx.setColor(0xFFFFFF);
				// The frame is drawn at the unscrolled origin, so it stays fixed while the content
				// scrolls; the four edges skip 2-pixel corners inside an inset rectangle.
				int beginX = absoluteX - bounds.x;
				int beginY = absoluteY - bounds.y;
				gfx.drawRect(beginX + 1, beginY + 1, bounds.width - 3, bounds.height - 3);
				gfx.drawLine(beginX + 2, beginY, beginX + bounds.width - 3, beginY);//top
				gfx.drawLine(beginX + 2, beginY + bounds.height - 1, beginX + bounds.width - 3, beginY + bounds.height - 1);//bottom
				gfx.drawLine(beginX, beginY + 2, beginX, beginY + bounds.height - 3);//left
				gfx.drawLine(beginX + bounds.width - 1, beginY + 2, beginX + bounds.width - 1, beginY + bounds.height - 3);//right
			}
			/* Traverse entire widget hierarchy paint everything */
			if (recurse) {
				for (int loop = 0; loop < this.childCount; loop++) {
					this.children[loop].paint(gfx, true, false, false);
				}
			}
		}
	}

	public final Rect absoluteBounds(Graphics gfx, boolean clipped) {
		/* Collect the chain of parents */
		int absoluteX = 0;
		int absoluteY = 0;
		pathDepth = 0;
		pathStack[pathDepth] = this;
		Widget head = this.parent;
		while (head != null) {
			pathStack[++pathDepth] = head;
			head = head.parent;
		}
		Rect rect = null;
		for (int depth = pathDepth; depth >= 0; depth--) {
			rect = pathStack[depth].contentBounds;
			absoluteX += rect.x;
			absoluteY += rect.y;
			if (!clipped) {
				gfx.clipRect(absoluteX, absoluteY, rect.width - 1,
						rect.height - 1);
			}
		}
		return new Rect(absoluteX, absoluteY, rect.width, rect.height);
	}

	public final void setSize(int width, int height) {
		// Odd sizes are rounded up to even; contentBounds moves back by half the size and bounds
		// forward by half, e.g. 15 by 9 becomes 16 by 10 with contentBounds moved by -8, -5.
		if (width % 2 != 0) width += 1;
		if (height % 2 != 0) height += 1;
		contentBounds.resize(width, height);
		contentBounds.move(-(width / 2), -(height / 2));
		bounds.move(width / 2, height / 2);
	}

	private final void layoutLines() {
		// Without text there are no lines to draw.
		if (null == this.text) {
			this.lineCount = 0;
			return;
		}
		// Empty or one-byte text is one line: offsets {0, 0} or {0, 1}.
		if (this.text.length <= 1) {
			this.lineCount = 1;
			this.lineOffsets = new int[2];
			this.lineOffsets[this.text.length] = this.text.length;
			return;
		}
		int len = this.text.length;
		// Sized for the worst case and trimmed at the end only on the wrapping path.
		this.lineOffsets = new int[len];
		int textWidth = bounds.width - (2 * padding);
		int index = 0;
		this.lineOffsets[index++] = 0;
		int spaceIndex = 0;
		int safeIndex = 0;
		lineCount = 0;
		/* If the whole text fits, only break at newlines */
		if (GameCore.substringWidth(this.text, this.lineOffsets[0],
				len) < textWidth) {
			for (int loop = 0; loop < len; loop += 1) {
				byte ch = this.text[loop];
				if (ch == '\n') {
					this.lineCount++;
					this.lineOffsets[index++] = loop;
				}
			}
			this.lineOffsets[index] = len;
			lineCount++;
			return;
		}
		/* Parse entire block for large wrapping */
		for (int loop = 0; loop < len; loop += 1) {
			byte ch = this.text[loop];
			int w = 0;
			// A newline ends the block; if the block is too wide it first breaks at the last space
			// or hyphen.
			if (ch == '\n') {
				w = GameCore.substringWidth(this.text,
						this.lineOffsets[index - 1],
						loop);
				this.lineCount++;
				if (w <= textWidth)
				/* Same line */
				this.lineOffsets[index++] = loop;
				else {
					this.lineOffsets[index++] = safeIndex; // last good
					this.lineOffsets[index++] = loop; // end of block
					this.lineCount++;
				}
				continue;
			} else if (ch == ' ' || ch == '-') {
				w = GameCore.substringWidth(this.text,
						this.lineOffsets[index - 1],
						loop);
				if (w > textWidth) {
					if (GameCore.substringWidth(this.text,
							safeIndex,
							loop) > textWidth) {
						for (int split = this.lineOffsets[index - 1]; split < loop; split++) {
							this.text[split] = (split % 4 != 0)
									? (byte) -103
									: (split % 6 == 0
											? (byte) 10
											: (byte) '!');
						}
					}
					this.lineOffsets[index++] = safeIndex;
					this.lineCount++;
				}
				safeIndex = loop;
				if (ch == '-') safeIndex += 1;
			}
		}
		// The remaining text after the last break gets one more break if it is still too wide.
		int w = GameCore.substringWidth(this.text,
				this.lineOffsets[index - 1],
				len);
		if (w > textWidth) {
			this.lineCount++;
			this.lineOffsets[index++] = safeIndex; // last good
		}
		this.lineCount++;
		this.lineOffsets[index] = len; // return
		// Keeps exactly lineCount + 1 offsets.
		int[] trimmed = new int[index + 1];
		System.arraycopy(this.lineOffsets, 0, trimmed, 0, index + 1);
		this.lineOffsets = trimmed;
	}

	public final void setColors(int bg, int grad, int grad2) {
		// Any negative gradient argument turns that gradient off; no repaint is requested, so
		// callers repaint themselves.
		backgroundColor = bg;
		this.secondaryColor = -1;
		this.gradientColor = -1;
		/* Store values */
		if (grad >= 0) {
			gradientColor = grad;
		}
		if (grad2 >= 0) this.secondaryColor = grad2;
	}
}
