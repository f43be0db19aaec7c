/*
 * Mirrors an RGB pixel array horizontally in place, reversing each row of a width×height grid.
 */
package unnamed;

public final class ImageFlipper {
    public static final ImageFlipper INSTANCE = new ImageFlipper();

    public static void mirrorRows(int[] pixels, int width, int height) {
        // The product is taken as long, so large dimensions cannot overflow and slip past the
        // length check.
        if (width <= 0 || height <= 0 || (long) width * height != pixels.length) {
            throw new IllegalArgumentException("Invalid RGB pixel array");
        }
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Swapping stops when the indices meet, so an odd width leaves the middle pixel
            // untouched.
            for (int left = 0, right = width - 1; left < right; left++, right--) {
                int value = pixels[row + left];
                pixels[row + left] = pixels[row + right];
                pixels[row + right] = value;
            }
        }
    }
}
