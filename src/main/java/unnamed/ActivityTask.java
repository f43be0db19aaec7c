/*
 * Runs one of two jobs, chosen by kind when the task is built. Kind 0 only updates a measurement
 * screen's capture button and progress text. Any other kind measures the alignment screen's
 * frames, rejects results without a usable virtual box, builds a target mask and a calibration
 * from the registration JSON, saves the run, and then posts either the outline-building step or an
 * error step back through runOnUiThread.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;

import com.garnonex.astra.dramedex.MeasurementActivity;
import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import org.json.JSONObject;

/** Kind 0 shows burst progress on a measurement screen; any other kind builds the alignment outline. */
public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the progress update, any other value for the alignment job.
     */
    public final int kind;
    public final Activity activity;
    /**
     * Frames done so far (shown out of 5) for kind 0; for other kinds it is passed unchanged to
     * the outline or error task, which compare it against the activity's current request.
     */
    public final int value;

    public ActivityTask(Activity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A kind-0 task built with a non-MeasurementActivity fails here with a
                // ClassCastException.
                MeasurementActivity measurement = (MeasurementActivity) activity;
                measurement.captureButton.setText("正在拍摄…");
                measurement.showStatus("正在采集五帧：" + value + "/5", false);
                return;
            }
            default: {
                QuickAlignmentActivity alignment = (QuickAlignmentActivity) activity;
                try {
                    // Start of the measured span; the elapsed nanoseconds are divided by 1E06
                    // below, so saveMeasurementRun receives milliseconds.
                    long startNs = SystemClock.elapsedRealtimeNanos();
                    JSONObject object;
                    MeasurementResult measured;
                    // Measurement is serialized on MeasurementCalculator.class, so only one call guarded
                    // this way runs at a time.
                    synchronized (MeasurementCalculator.class) {
                        // Stays null when the registration JSON is null or empty, and is then
                        // handed to VirtualBoxParser.parse as null.
                        object = null;
                        measured = MeasurementCalculator.measure(alignment.session.frames, alignment.roi,
                                alignment.hardwareD2cEnabled, alignment.registration, null);
                    }
                    // A result whose quality assessment is not a reference stops the job here,
                    // before any mask is built or anything is saved.
                    if (!CaptureMeasurementUtils.buildQualityAssessment(measured).isReference) {
                        throw new IllegalArgumentException("没有可用虚拟框，请重新框选，或返回拍摄");
                    }
                    // The mask is built from the user's selected points against the same
                    // registration JSON that is parsed into the calibration below.
                    boolean[] mask = CaptureMeasurementUtils.mapTargetMask(alignment.points,
                            measured.registrationJson);
                    String json = measured.registrationJson;
                    if (json != null && !json.isEmpty()) {
                        object = new JSONObject(json);
                    }
                    Calibration calibration = VirtualBoxParser.parse(object);
                    // Even a reference-quality result is rejected when the parsed calibration
                    // carries no box.
                    if (calibration.box == null) {
                        throw new IllegalArgumentException("缺少虚拟框");
                    }
                    // Saving happens before the outline is posted, so a failing save takes the
                    // error path and no outline is shown.
                    CaptureMeasurementUtils.saveMeasurementRun(alignment,
                            CaptureMeasurementUtils.restoreCaptureRecord(alignment,
                                    alignment.session.paths.secondaryFile.getAbsolutePath()),
                            alignment.session.frames, measured, alignment.hardwareD2cEnabled, "",
                            alignment.deviceSerial,
                            (SystemClock.elapsedRealtimeNanos() - startNs) / 1E06);
                    // The request value travels with the result so the outline step can discard it
                    // if a newer request has started.
                    alignment.runOnUiThread(new ApplyOutlineRunnable(alignment, value, mask,
                            calibration, measured));
                } catch (Exception e) {
                    // Every exception thrown above, including the two rejections, ends up here and
                    // is reported with the same request value.
                    alignment.runOnUiThread(new AlignmentErrorTask(value, alignment, e));
                }
                return;
            }
        }
    }
}
