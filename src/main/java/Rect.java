/*
 * An integer rectangle, held as a corner plus width and height, that other code moves, resizes and
 * positions against a second rectangle. Placement takes an anchor made by OR-ing the bit flags
 * below. alignTo sets coordinates relative to the other rectangle's origin, anchorTo then adds
 * that origin to give absolute coordinates, and placeOutside sets absolute coordinates beside the
 * other rectangle. Every method that changes it does so in place.
 */
import javax.microedition.lcdui.Image;

public final class Rect {

    /**
     * LEFT is bit 1 and RIGHT is bit 0, so the values do not follow left-to-right order; each flag
     * must stay a distinct bit for the & tests below to work.
     */
    public static final int LEFT = 1 << 1;

    public static final int RIGHT = 1 << 0;

    public static final int TOP = 1 << 2;

    public static final int BOTTOM = 1 << 3;

    public static final int HCENTER = 1 << 4;

    public static final int VCENTER = 1 << 5;

    // *********************************
    // Instance Variables
    // *********************************

    public int x;

    public int y;

    public int width;

    public int height;

    // *********************************
    // Constructors
    // *********************************

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect() {
    }

    public Rect(Rect src) {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
    }

    public Rect(int x, int y, Image img) {
        this.x = x;
        this.y = y;
        this.width = img.getWidth();
        this.height = img.getHeight();
    }

    // *********************************
    // Accessor Methods
    // *********************************

    public final int getRight() {
        // The edge is x plus width: x 10 and width 30 give 40.
        return x + width;
    }

    public final int getBottom() {
        return y + height;
    }

    // *********************************
    // Public Methods
    // *********************************

    public final Rect move(int dx, int dy) {
        x += dx;
        y += dy;
        // Returning this lets calls be chained; anchorTo ignores the result.
        return this;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void resize(int dw, int dh) {
        width += dw;
        height += dh;
    }

    public final void setSize(int width, int height) {
        // A negative argument leaves that dimension unchanged, so setSize(-1, 20) changes only the
        // height.
        if (width >= 0) {
            this.width = width;
        }
        if (height >= 0) {
            this.height = height;
        }
    }

    public final void alignTo(Rect other, int anchor) {
        // Within an axis the last matching flag wins, so HCENTER and VCENTER override the others.
        // For RIGHT, with other at x 10 and width 100 and this width 30, x becomes 110 - 30 - 10 =
        // 70, an offset from other.x.
        if ((anchor & Rect.RIGHT) != 0) {
            x = other.getRight() - width;
            x -= other.x;
        }
        if ((anchor & Rect.LEFT) != 0) {
            x = 0;
        }
        if ((anchor & Rect.TOP) != 0) {
            y = 0;
        }
        if ((anchor & Rect.BOTTOM) != 0) {
            y = other.height - height;
        }
        if ((anchor & Rect.HCENTER) != 0) {
            x = (other.width - width) / 2;
        }
        if ((anchor & Rect.VCENTER) != 0) {
            y = (other.height - height) / 2;
        }
    }

    public final void anchorTo(Rect other, int anchor) {
        alignTo(other, anchor);

        // An offset is made absolute only on an axis where a flag was set; with other at (10, 20),
        // the RIGHT result 70 becomes 80.
        if ((anchor & Rect.LEFT) != 0 || (anchor & Rect.HCENTER) != 0
                || (anchor & Rect.RIGHT) != 0) {
            move(other.x, 0);
        }
        if ((anchor & Rect.TOP) != 0 || (anchor & Rect.BOTTOM) != 0
                || (anchor & Rect.VCENTER) != 0) {
            move(0, other.y);
        }

    }

    /**
     * The right and bottom placements leave a one-pixel gap (the edge + 1); the left and top
     * placements touch. HCENTER and VCENTER are checked last and override the other flags.
     */
    public final void placeOutside(Rect other, int anchor) {
        if ((anchor & Rect.RIGHT) != 0) {
            x = other.getRight() + 1;
        }
        if ((anchor & Rect.LEFT) != 0) {
            x = other.x - width;
        }
        if ((anchor & Rect.TOP) != 0) {
            y = other.y - height;
        }
        if ((anchor & Rect.BOTTOM) != 0) {
            y = other.getBottom() + 1;
        }
        if ((anchor & Rect.VCENTER) != 0) {
            y = other.y + (other.height - height) / 2;
        }
        if ((anchor & Rect.HCENTER) != 0) {
            x = other.x + (other.width - width) / 2;
        }
    }

    // Object class methods, etc.

    public final String toString() {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
