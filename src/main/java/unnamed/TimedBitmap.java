/*
 * Immutable pairing of a Bitmap reference with its frame timestamp in nanoseconds.
 */
package unnamed;

import android.graphics.Bitmap;

public final class TimedBitmap {

    public final Bitmap bitmap;

    public final long timestampNanos;

    public TimedBitmap(Bitmap frameBitmap, long frameTimestampNanos) {
        bitmap = frameBitmap;
        timestampNanos = frameTimestampNanos;
    }
}
