/*
 * Pairs a frame's bytes with its id and timestamp; the array is kept as passed, not copied.
 */
package unnamed;

public final class TimedFrame {
    public final byte[] data;
    public final long frameId;
    public final long timestamp;

    public TimedFrame(long timestamp, long frameId, byte[] data) {
        this.timestamp = timestamp;
        this.frameId = frameId;
        this.data = data;
    }
}
