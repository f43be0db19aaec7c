/*
 * Background job for one measurement. It times MeasurementCalculator.measure, turns the result
 * JSON into a Calibration and saves the run with CaptureMeasurementUtils. It then posts two UI
 * runnables. Saving finishes before either is posted, so both receive the same run directory, or
 * null if saving failed.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Measures the selected depth region of a snapshot, saves the run under its capture, then shows
 * the result twice: at once (VisibleResultPoster) and with the saved run (DeferredMeasurementSave).
 */
public final class MeasurementTask implements Runnable {
    public final MeasurementActivity activity;
    public final List frames;
    public final FrameRect region;
    public final CaptureRecord snapshot;
    public final long captureId;
    public final DepthRegistrationResult registration;
    public final boolean hardwareD2cEnabled;
    public final String rgbCameraId;
    public final String deviceSerial;

    public MeasurementTask(MeasurementActivity activity, List frames, FrameRect region,
                           CaptureRecord snapshot, long captureId, DepthRegistrationResult registration,
                           boolean hardwareD2cEnabled, String rgbCameraId, String deviceSerial) {
        this.activity = activity;
        this.frames = frames;
        this.region = region;
        this.snapshot = snapshot;
        this.captureId = captureId;
        this.registration = registration;
        this.hardwareD2cEnabled = hardwareD2cEnabled;
        this.rgbCameraId = rgbCameraId;
        this.deviceSerial = deviceSerial;
    }

    @Override
    public final void run() {
        long startNs = SystemClock.elapsedRealtimeNanos();
        MeasurementResult result = MeasurementCalculator.measure(frames, region, hardwareD2cEnabled,
                registration, null);
        // Nanoseconds to milliseconds: 12,500,000 ns gives 12.5 ms. Only measure is timed, not
        // parsing or saving.
        double durationMs = (SystemClock.elapsedRealtimeNanos() - startNs) / 1E06;
        Calibration calibration;
        try {
            // A rejected result has no json, so parse(null) gives a Calibration with no box and
            // the default intrinsics. Malformed JSON falls back to the same value in the catch.
            calibration = VirtualBoxParser.parse(result.json == null || result.json.isEmpty()
                    ? null : new JSONObject(result.json));
        } catch (Exception error) {
            calibration = VirtualBoxParser.parse(null);
        }
        File run = null;
        String label = "";
        // A failed save is only logged. run stays null and label stays empty, and the result is
        // still shown.
        try {
            run = CaptureMeasurementUtils.saveMeasurementRun(activity, snapshot, frames, result,
                    hardwareD2cEnabled, rgbCameraId, deviceSerial, durationMs);
            label = run.getName();
        } catch (Exception error) {
            Log.e("AstraMeasurement", "Measurement run could not be saved", error);
        }
        // Called off the main thread, runOnUiThread queues both runnables on the main thread in
        // this order, so the immediate display runs before the deferred one.
        activity.runOnUiThread(new VisibleResultPoster(activity, captureId, snapshot, result,
                durationMs, calibration, registration, startNs));
        activity.runOnUiThread(new DeferredMeasurementSave(activity, captureId, snapshot, result, run,
                label, durationMs, calibration, registration));
    }
}
