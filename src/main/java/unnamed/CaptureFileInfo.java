/*
 * Holds a flag, a width and a cache file, with all three set once at construction.
 */
package unnamed;

import java.io.File;

public final class CaptureFileInfo {
    public final boolean available;
    public final int width;
    public final File cacheFile;

    public CaptureFileInfo(boolean available, int width, File file) {
        this.available = available;
        this.width = width;
        cacheFile = file;
    }
}
