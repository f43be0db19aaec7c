/*
 * Copies one capture's results into the alignment screen's fields and then shows the capture view.
 * If the screen was already destroyed, it only recycles the bitmap and touches no other state. The
 * fields are written first, then busy is cleared, and only after that are the view shown and the
 * saved region re-applied, so both see this capture's data.
 */
package unnamed;

import android.graphics.Bitmap;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * Step 1 done: hands the loaded capture to the screen and shows step 2. A region kept across a
 * restart is selected again at once.
 */
public final class ApplyAlignmentTask implements Runnable {
    public final QuickAlignmentActivity activity;
    public final Bitmap bitmap;
    public final CaptureHistory capture;
    public final String deviceSerial;
    public final boolean hardwareD2c;
    public final DepthFrame rgbFrame;
    public final DepthRegistrationResult registration;
    public final double[] depth;
    public final int[] colors;

    public ApplyAlignmentTask(QuickAlignmentActivity activity, Bitmap bitmap, CaptureHistory capture,
                              String deviceSerial, boolean hardwareD2c, DepthFrame rgbFrame,
                              DepthRegistrationResult registration, double[] depth, int[] colors) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.capture = capture;
        this.deviceSerial = deviceSerial;
        this.hardwareD2c = hardwareD2c;
        this.rgbFrame = rgbFrame;
        this.registration = registration;
        this.depth = depth;
        this.colors = colors;
    }

    @Override
    public final void run() {
        QuickAlignmentActivity self = activity;
        // No view takes the photo after destroy, so it is recycled here.
        if (self.destroyed) {
            bitmap.recycle();
            return;
        }
        self.bitmap = bitmap;
        self.session = capture;
        self.deviceSerial = deviceSerial;
        self.hardwareD2cEnabled = hardwareD2c;
        self.rgbSourceMirrored = rgbFrame.rgbSourceMirrored;
        self.rgbOrientationProfile = rgbFrame.rgbOrientationProfile;
        self.registration = registration;
        self.points = depth;
        self.pixels = colors;
        // All fields are set before busy is cleared and the view is shown, so showCaptureView and
        // onRoiSelected never mix this capture with the previous one.
        self.busy = false;
        self.showCaptureView();
        int[] saved = self.savedRoi;
        // The four saved values are passed to FrameRect as left, top, right, bottom; a null array
        // or any other length skips re-selection.
        if (saved != null && saved.length == 4) {
            self.onRoiSelected(new FrameRect(saved[0], saved[1], saved[2], saved[3]));
        }
    }
}
