/*
 * Marks a measurement screen as processing once the five-frame burst has been captured, and shows
 * the burst time in whole milliseconds while the raw data is saved.
 */
package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.util.Locale;

public final class FiveFrameDoneRunnable implements Runnable {
    public final MeasurementActivity activity;
    public final long generation;
    public final double elapsedMs;

    public FiveFrameDoneRunnable(MeasurementActivity activity, long generation, double elapsedMs) {
        this.activity = activity;
        this.generation = generation;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final void run() {
        MeasurementActivity self = activity;
        // Skipped when the screen is gone or the capture generation has moved on, so an old burst
        // cannot flip processing on.
        if (self.destroyed || !self.generation.isCurrent(generation)) return;
        self.processing = true;
        self.captureButton.setText("正在保存…");
        self.showStatus(String.format(Locale.CHINA,
                "五帧拍摄完成（%.0f ms），正在保存原始数据……", elapsedMs), false);
    }
}
