import javax.microedition.lcdui.Graphics;

/**
 * Touch button strip drawn under the game area. Each slot holds a key code, and code 70 switches
 * the layout.
 */
public final class TouchBar {

    /** touch button layout - image index */
    public int layout = 4;

    /** key codes of the Touch Bar slots, in two rows */
    public int[] slots = new int[10];

    /**
     * The game layout uses 10 slots in two rows of 5. Slots 0 and 1, and slots 3 and 4, share a
     * code, so those buttons are twice as wide.
     */
    public TouchBar() {
        // top row of touch buttons
        this.slots[0] = 16; // slot 0
        this.slots[1] = 16; // slot 1
        this.slots[2] = 12; // slot 2
        this.slots[3] = 17; // slot 3
        this.slots[4] = 17; // slot 4

        // second Touch Bar row
        this.slots[5] = 18; // slot 5
        this.slots[6] = 14; // slot 6
        this.slots[7] = 13; // slot 7
        this.slots[8] = 15; // slot 8
        this.slots[9] = 70; // slot 9
    }

    /** Draw the Touch Bar (lower area of the screen) */
    public final void draw(Graphics graphics) {
        // lazy initialization at point of use
        if (GameCore.loader != null && GameCore.images[layout] == null) {
            // The image is loaded the first time it is drawn. If loader is null, nothing is drawn.
            GameCore.loader.loadImage(layout);
        }

        if (GameCore.images[layout] != null) {

            // clip to Touch Bar region
            graphics.setClip(0, 260,
                    240, 112);

            // erase
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 260, 240, 260);

            // paint button background
            graphics.drawImage(GameCore.images[layout], 0,
                    260,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Toggle between Game button layout and Menu button layout. */
    public final void toggleLayout() {
        // Layout 4 is the game layout with 10 slots; layout 3 is the menu layout with 12 slots,
        // two rows of 6.
        if (layout == 4) {
            layout = 3;
            slots = new int[12];

            this.slots[0] = 1;
            this.slots[1] = 2;
            this.slots[2] = 3;
            this.slots[3] = 4;
            this.slots[4] = 5;
            this.slots[5] = 6;
            this.slots[6] = 7;
            this.slots[7] = 8;
            this.slots[8] = 9;
            this.slots[9] = 0;
            this.slots[10] = 10;
            this.slots[11] = 70; // slot 11

        } else {
            layout = 4;
            slots = new int[10];

            // top row of touch buttons
            this.slots[0] = 16; // slot 0
            this.slots[1] = 16; // slot 1
            this.slots[2] = 12; // slot 2
            this.slots[3] = 17; // slot 3
            this.slots[4] = 17; // slot 4

            // second Touch Bar row
            this.slots[5] = 18; // slot 5
            this.slots[6] = 14; // slot 6
            this.slots[7] = 13; // slot 7
            this.slots[8] = 15; // slot 8
            this.slots[9] = 70; // slot 9
        }
    }

    /** Retrieve the key assignment for Touch Bar screen region */
    public final int slotAt(int x, int y) {
        // slots.length must be even: half are in the top row, and touches below y = 316 use the
        // second row.
        final int row = (slots.length >> 1)
                * (y > 316 ? 1
                        : 0);
        // With 10 slots each button is 48 wide; with 12 slots it is 40 wide.
        final int slotWidth = 240
                / (slots.length >> 1);
        // x must be from 0 to 239; values outside that pick a slot in the other row or throw.
        final int col = x / slotWidth;
        return slots[row + col];
    }

}
