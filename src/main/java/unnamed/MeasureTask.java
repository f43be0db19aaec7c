/*
 * Holds a target, a payload and a long, and interprets them according to a mode chosen at
 * construction. Two modes update a MeasurementActivity: one shows camera-reconnect status, the
 * other restores the preview after a failed capture. Any other mode decodes JPEG-style bytes into
 * a Bitmap for an AstraUvcColorStream's callback. In each mode, the fields are cast back to the
 * types that mode expects.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garnonex.astra.dramedex.AstraUvcColorStream;
import com.garnonex.astra.dramedex.MeasurementActivity;

import java.io.Serializable;

public final class MeasureTask implements Runnable {
    public final Object target;
    public final Serializable payload;
    public final long delayMs;
    public final int mode;

    /**
     * Always builds mode 1, so delayMs carries the request id rather than a delay.
     */
    public MeasureTask(MeasurementActivity target, long delayMs, String message) {
        this.mode = 1;
        this.target = target;
        this.delayMs = delayMs;
        this.payload = message;
    }

    public MeasureTask(Object target, Serializable payload, long delayMs, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.delayMs = delayMs;
    }

    // mode 0: camera reconnect status, mode 1: reset after a failed capture, otherwise: decode a color frame
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MeasurementActivity origin = (MeasurementActivity) target;
                String message = (String) payload;
                // Shown in seconds, for example 2500 ms prints as 2.5.
                long delay = delayMs;
                // With no snapshot yet, the button stays disabled and reads as connecting; with
                // one, it offers a return to the preview.
                origin.captureButton.setEnabled(origin.latestSnapshot != null);
                origin.captureButton.setText(origin.latestSnapshot != null ? "返回预览" : "正在连接相机…");
                if (origin.latestSnapshot == null) {
                    origin.showResultText("请连接相机，连接后会自动恢复。");
                }
                origin.showStatus((message == null || message.isEmpty() ? "相机连接不可用" : message) + "；" + (delay / 1000.0) + " 秒后自动重试。请检查 OTG 线和外部供电。", true);
                origin.postStatusHint("连接中 · 无需反复点击，插好设备后会自动恢复");
                break;
            case 1:
                MeasurementActivity activity = (MeasurementActivity) target;
                long requestId = delayMs;
                String errorMessage = (String) payload;
                // Skips the reset if the activity is gone or a newer request has superseded this
                // id.
                if (!activity.destroyed && activity.generation.isCurrent(requestId)) {
                    activity.showResultText(errorMessage);
                    activity.runOnUiThread(new StatusTextUpdater(activity, errorMessage, true, 0));
                    activity.processing = false;
                    activity.previewView.setFrozen(false);
                    activity.previewView.resumePreview();
                    activity.modeLabel.setText("RGB · 实时预览");
                    activity.captureButton.setEnabled(activity.measurementReady);
                    activity.captureButton.setText("开始拍摄");
                    activity.reselectButton.setEnabled(false);
                    activity.postStatusHint("② 可重试拍摄 · 本次未形成完整五帧");
                }
                break;
            default:
                // In this mode, delayMs is the frame timestamp passed on with the bitmap.
                AstraUvcColorStream stream = (AstraUvcColorStream) target;
                byte[] data = (byte[]) payload;
                long timestamp = delayMs;
                try {
                    if (!stream.closed) {
                        // Bytes that cannot be decoded yield null, and that frame is silently
                        // dropped.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            // The stream may close while decoding runs, and then the bitmap is
                            // recycled because nothing will take it.
                            if (stream.closed) {
                                bitmap.recycle();
                            } else {
                                stream.callback.dispatch(bitmap, timestamp);
                            }
                        }
                    }
                } finally {
                    // Cleared on every path, including a decode exception or a closed stream, so
                    // the busy flag never stays set.
                    stream.callbackBusy.set(false);
                }
                break;
        }
    }
}
