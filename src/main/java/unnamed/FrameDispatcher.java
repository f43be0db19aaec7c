/*
 * Forwards a preview bitmap to the activity together with the timestamp stored at construction.
 */
package unnamed;

import android.graphics.Bitmap;

import com.garnonex.astra.dramedex.MeasurementActivity;

public final class FrameDispatcher {
    public final MeasurementActivity activity;
    public final int mode;
    public final long timestamp;

    public FrameDispatcher(MeasurementActivity activity, long timestamp, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.timestamp = timestamp;
    }

    public final void dispatch(Bitmap bitmap, long frameTimestamp) {
        // Both branches make the same call and pass the construction-time timestamp, not
        // frameTimestamp.
        switch (this.mode) {
            case 0:
                this.activity.offerPreviewFrame(bitmap, this.timestamp);
                break;
            default:
                this.activity.offerPreviewFrame(bitmap, this.timestamp);
                break;
        }
    }
}
