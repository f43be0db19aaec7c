/*
 * Mutable slot for one timed frame plus a stale flag, unsynchronised.
 */
package unnamed;

public final class FrameHolder {
        public TimedBitmap frame;
        public boolean stale;
    }
