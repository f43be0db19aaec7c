/*
 * Names a saved capture: a label, its directory and the time it was created.
 */
package unnamed;

import java.io.File;

public final class CaptureRecord {
    public final String label;
    public final File file;
    public final long createdAt;

    public CaptureRecord(String label, File directory, long createdAt) {
        this.label = label;
        this.file = directory;
        this.createdAt = createdAt;
    }
}
