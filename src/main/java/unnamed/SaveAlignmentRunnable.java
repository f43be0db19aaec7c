/*
 * Saves a quick alignment in the background from the activity's device serial, D2C flag, RGB
 * mirroring and orientation profile, plus the given offset and reference distance. The capture id,
 * manifest hash and selected ROI are saved with it. Success posts AlignmentAction kind 5 to the UI
 * thread. Any exception, including one from reading the capture id, posts an AlignmentFailureTask
 * with code 2 instead.
 */
package unnamed;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

public final class SaveAlignmentRunnable implements Runnable {
    public final QuickAlignmentActivity activity;
    public final int offsetX;
    public final int offsetY;
    public final int referenceDistanceMm;

    public SaveAlignmentRunnable(QuickAlignmentActivity activity,
                 int offsetX,
                 int offsetY,
                 int referenceDistanceMm) {
        this.activity = activity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.referenceDistanceMm = referenceDistanceMm;
    }

    @Override
    public final void run() {
        // The ROI is passed as left, top, right, bottom in that order.
        int[] rect = new int[4];
        QuickAlignmentActivity self = activity;
        try {
            String captureId = self.session.config.getString("capture_id");
            FrameRect roi = self.roi;
            rect[0] = roi.left;
            rect[1] = roi.top;
            rect[2] = roi.right;
            rect[3] = roi.bottom;
            CaptureMeasurementUtils.saveQuickAlignment(self, self.deviceSerial,
                    self.hardwareD2cEnabled, self.rgbSourceMirrored, self.rgbOrientationProfile,
                    offsetX, offsetY, captureId,
                    self.session.manifestSha256, rect,
                    referenceDistanceMm);
            // Reached only after saveQuickAlignment returns without throwing.
            self.runOnUiThread(new AlignmentAction(self, 5));
        } catch (Exception e) {
            self.runOnUiThread(new AlignmentFailureTask(2, self, e));
        }
    }
}
