/*
 * Shows a measurement result on screen with no file or label, then logs how long it took from
 * startNanos for the result to become visible.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.garnonex.astra.dramedex.MeasurementActivity;

public final class VisibleResultPoster implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final CaptureRecord capture;
    public final DepthRegistrationResult registration;
    public final MeasurementResult result;
    public final Calibration calibration;
    public final long startNanos;

    public VisibleResultPoster(MeasurementActivity activity, long captureId, CaptureRecord capture, MeasurementResult result, double durationMs, Calibration calibration, DepthRegistrationResult registration, long startNanos) {
        this.activity = activity;
        this.captureId = captureId;
        this.capture = capture;
        this.result = result;
        this.calibration = calibration;
        this.registration = registration;
        this.startNanos = startNanos;
    }

    @Override
    public final void run() {
        // The result is shown only if the screen is still alive and this capture is both the
        // current generation and the latest snapshot; otherwise it is dropped.
        if (!activity.destroyed && activity.generation.isCurrent(captureId) && activity.latestSnapshot == capture) {
            activity.showResult(result, null, "", calibration, registration, true);
            // Elapsed time is nanoseconds divided by 1e6 as a double; for example, 2,500,000 ns
            // logs 2.5 ms.
            Log.i("AstraMeasurement", "Measurement result visible: capture=" + capture.label + " elapsed_ms=" + ((SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0d));
        }
    }
}
