package unnamed;

import android.graphics.Bitmap;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands preview bitmaps to the activity. The timestamp sent is always the one fixed at
 * construction, whatever time comes with each frame.
 */
public final class FrameDispatcher {
    public final MeasurementActivity activity;
    public final int mode;
    public final long timestamp;

    public FrameDispatcher(MeasurementActivity measurementActivity, long j, int i) {
        this.mode = i;
        this.activity = measurementActivity;
        this.timestamp = j;
    }

    public final void dispatch(Bitmap bitmap, long j) {
        switch (this.mode) {
            case 0:
                ReentrantLock reentrantLock = MeasurementActivity.cameraLock;
                this.activity.offerPreviewFrame(bitmap, this.timestamp);
                break;
            default:
                ReentrantLock reentrantLock2 = MeasurementActivity.cameraLock;
                this.activity.offerPreviewFrame(bitmap, this.timestamp);
                break;
        }
    }
}
