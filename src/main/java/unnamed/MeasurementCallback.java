/*
 * Timeout check for one capture press. Under frameLock, run checks whether that press's burst is
 * still capturing. It aborts only if so and the activity is not destroyed.
 */
package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

/** Posted 6.2 s after a capture press: a burst of that press still running then is aborted. */
public final class MeasurementCallback implements Runnable {
    public final MeasurementActivity activity;
    public final long captureStartNanos;
    public final int kind;

    public MeasurementCallback(MeasurementActivity activity, long captureStartNanos, int kind) {
        this.activity = activity;
        this.captureStartNanos = captureStartNanos;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MeasurementActivity self = activity;
        boolean pending;
        synchronized (self.frameLock) {
            // A press is matched by its window start time. If windowStartNanos has changed since
            // this press, pending is false and the callback does nothing.
            pending = self.capturing && self.windowStartNanos == captureStartNanos;
        }
        if (pending && !self.destroyed) {
            self.abortCapture("五帧拍摄超时：6.2 秒内未采满 5 组配对帧",
                    "拍摄超时，请保持相机稳定后重新拍摄。");
        }
    }
}
