package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.io.File;

/**
 * Shows a result with its file and label, passing false as the last flag; the double argument is
 * not kept.
 */
public final class DeferredMeasurementSave implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final CaptureRecord capture;
    public final DepthRegistrationResult calibration;
    public final File file;
    public final String label;
    public final MeasurementResult result;
    public final Calibration summary;

    public DeferredMeasurementSave(MeasurementActivity measurementActivity, long j, CaptureRecord captureRecord, MeasurementResult measurementResult, File file, String str, double d, Calibration calibration, DepthRegistrationResult depthRegistrationResult) {
        this.activity = measurementActivity;
        this.captureId = j;
        this.capture = captureRecord;
        this.result = measurementResult;
        this.file = file;
        this.label = str;
        this.summary = calibration;
        this.calibration = depthRegistrationResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeasurementActivity activity = this.activity;
        long j = this.captureId;
        CaptureRecord captureRecord = this.capture;
        MeasurementResult measurementResult = this.result;
        File file = this.file;
        String str = this.label;
        Calibration calibration = this.summary;
        DepthRegistrationResult depthRegistrationResult = this.calibration;
        // Runs only for the current capture id and the same snapshot object, so a result from an
        // older capture cannot replace a newer one.
        if (activity.generation.isCurrent(j) && activity.latestSnapshot == captureRecord) {
            // resultsReady is cleared before the result is shown.
            activity.resultsReady = false;
            activity.showResult(measurementResult, file, str, calibration, depthRegistrationResult, false);
        }
    }
}
