package unnamed;

import com.garnonex.astra.dramedex.MeasurementActivity;

/** Kind 0: the camera is open and ready to capture. Kind 5: the camera was unplugged. */
public final class UiTask implements Runnable {
    public final MeasurementActivity activity;
    public final int kind;

    public UiTask(MeasurementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MeasurementActivity self = activity;
        if (self.destroyed) return;
        if (kind == 0) {
            // A snapshot on screen keeps its "返回预览" button.
            if (self.latestSnapshot == null && !self.capturing) {
                self.captureButton.setText("开始拍摄");
                self.modeLabel.setText("RGB · 实时预览");
                self.showResultText("对准物体，点击“开始拍摄”。");
            }
            self.captureButton.setEnabled(true);
            self.showStatus("相机就绪 · RGB 与深度已连接", false);
            self.postStatusHint("① 预览中 · 对准物体后拍摄");
        } else if (kind == 5) {
            // The photo of a kept snapshot stays; only capturing stops.
            self.captureButton.setEnabled(self.latestSnapshot != null);
            if (self.latestSnapshot == null) self.captureButton.setText("正在连接相机…");
            self.showStatus(self.disconnectReason, true);
        }
    }
}
