/*
 * Integer rectangle whose constructor normalises the corners so that left ≤ right and top ≤
 * bottom, with clamping to a 640×480 frame.
 */
package unnamed;

import java.util.Locale;

public final class FrameRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public FrameRect(int aLeft, int aTop, int aRight, int aBottom) {
        left = Math.min(aLeft, aRight);
        top = Math.min(aTop, aBottom);
        right = Math.max(aLeft, aRight);
        bottom = Math.max(aTop, aBottom);
    }

    /** Clamps the rectangle to the 640×480 frame, keeping it at least one pixel wide and high. */
    public final FrameRect clampToScreen() {
        // Left and top are capped at 639 and 479 so even a box far off-frame gives a 1-pixel
        // rectangle: (700,500)-(800,600) clamps to (639,479)-(640,480).
        int frameLeft = Math.max(0, Math.min(639, left));
        int frameTop = Math.max(0, Math.min(479, top));
        int frameRight = Math.max(frameLeft + 1, Math.min(640, right));
        int frameBottom = Math.max(frameTop + 1, Math.min(480, bottom));
        return new FrameRect(frameLeft, frameTop, frameRight, frameBottom);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%d,%d]-[%d,%d]", left, top, right, bottom);
    }
}
