/*
 * Shows a saved measurement result, with its file and label, only if the capture it belongs to is
 * still the current one.
 */
package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.io.File;

public final class DeferredMeasurementSave implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final CaptureRecord capture;
    public final DepthRegistrationResult registration;
    public final File file;
    public final String label;
    public final MeasurementResult result;
    public final Calibration calibration;

    public DeferredMeasurementSave(MeasurementActivity activity, long captureId, CaptureRecord capture, MeasurementResult result, File file, String label, double durationMs, Calibration calibration, DepthRegistrationResult registration) {
        this.activity = activity;
        this.captureId = captureId;
        this.capture = capture;
        this.result = result;
        this.file = file;
        this.label = label;
        this.calibration = calibration;
        this.registration = registration;
    }

    @Override
    public final void run() {
        // Both the generation id and the identity of the latest snapshot must match, so a result
        // for an older or replaced capture is dropped without notice; otherwise resultsReady is
        // cleared and the result is shown with the last flag false.
        if (activity.generation.isCurrent(captureId) && activity.latestSnapshot == capture) {
            activity.resultsReady = false;
            activity.showResult(result, file, label, calibration, registration, false);
        }
    }
}
