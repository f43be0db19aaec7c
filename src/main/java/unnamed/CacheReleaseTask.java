package unnamed;

import android.util.Log;

import com.garnonex.astra.dramedex.ProtectedAlgorithms;

public final class CacheReleaseTask implements Runnable {
    @Override
    public final void run() {
        try {
            // Serialized on MeasurementCalculator's class monitor. Any Throwable, including Errors,
            // is logged and swallowed, so the task never fails outward.
            synchronized (MeasurementCalculator.class) {
                ProtectedAlgorithms.module("android_measurement_bridge").callAttr("clear_capture_cache");
            }
        } catch (Throwable error) {
            Log.w("AstraMeasurement", "Capture cache release deferred", error);
        }
    }
}
