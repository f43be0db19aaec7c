package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.garnonex.astra.dramedex.MeasurementActivity;

/**
 * Shows a result without a file or label, passing true as the last flag; the double argument is
 * not kept.
 */
public final class VisibleResultPoster implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final CaptureRecord capture;
    public final DepthRegistrationResult calibration;
    public final MeasurementResult result;
    public final Calibration summary;
    public final long startNanos;

    public VisibleResultPoster(MeasurementActivity measurementActivity, long j, CaptureRecord captureRecord, MeasurementResult measurementResult, double d, Calibration calibration, DepthRegistrationResult depthRegistrationResult, long j2) {
        this.activity = measurementActivity;
        this.captureId = j;
        this.capture = captureRecord;
        this.result = measurementResult;
        this.summary = calibration;
        this.calibration = depthRegistrationResult;
        this.startNanos = j2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeasurementActivity activity = this.activity;
        long j = this.captureId;
        CaptureRecord captureRecord = this.capture;
        MeasurementResult measurementResult = this.result;
        Calibration calibration = this.summary;
        DepthRegistrationResult depthRegistrationResult = this.calibration;
        long j2 = this.startNanos;
        // Stale posts are dropped. The activity must be alive, the capture id current, and the
        // record still the latest snapshot, compared by identity.
        if (!activity.destroyed && activity.generation.isCurrent(j) && activity.latestSnapshot == captureRecord) {
            activity.showResult(measurementResult, null, "", calibration, depthRegistrationResult, true);
            // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns logs 2.5.
            Log.i("AstraMeasurement", "Measurement result visible: capture=" + captureRecord.label + " elapsed_ms=" + (((double) (SystemClock.elapsedRealtimeNanos() - j2)) / 1000000.0d));
        }
    }
}
