/*
 * Source of timed frames that can be started, identified, polled for readiness, read and closed.
 */
package unnamed;

import java.io.IOException;

public interface FrameSource extends AutoCloseable {
    void start() throws IOException, InterruptedException;
    String getId();
    String getLabel();
    boolean isReady(long waitMs);
    TimedFrame readFrame(long first, long second);
    long getTimestamp(long value);
}
