/*
 * Posts a capture-preparation progress message, index out of total, while the measurement screen
 * drops frames disturbed by the tap, and marks the capture button as preparing.
 */
package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

public final class DiscardFramesRunnable implements Runnable {
    public final MeasurementActivity activity;
    public final int index;
    public final int total;

    public DiscardFramesRunnable(MeasurementActivity activity,
                int index,
                int total) {
        this.activity = activity;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void run() {
        MeasurementActivity self = activity;
        self.captureButton.setText("正在准备拍摄…");
        self.showStatus("已开始采集，正在自动丢弃点击扰动帧：" + index + "/" + total, false);
    }
}
