/*
 * Applies a status message to the measurement screen's status line and, on the alignment capture
 * page, copies it into the hint. In the mapping mode, keywords are tested in a fixed order, so the
 * first match wins. The error flag, and whether the message only means no camera is attached, then
 * choose between two colour and background pairs.
 */
package unnamed;

import android.widget.TextView;

import com.garnonex.astra.dramedex.MeasurementActivity;

/**
 * Updates the status line. Mode 0 shows the message as is; any other mode maps internal messages
 * to short text for the user. error marks the message as an error.
 */
public final class StatusTextUpdater implements Runnable {
    public final MeasurementActivity activity;
    public final boolean error;
    public final String message;
    public final int mode;

    public StatusTextUpdater(MeasurementActivity activity, String message, boolean error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        String message;
        switch (this.mode) {
            case 0:
                // Mode 0 skips everything once the activity is destroyed.
                if (!this.activity.isDestroyed()) {
                    this.activity.statusText.setText(this.message);
                    if (this.activity.alignmentCapturePage && this.activity.alignmentHint != null) {
                        this.activity.alignmentHint.setText(this.message);
                    }
                    // In mode 0 the colours follow error directly.
                    this.activity.statusText.setTextColor(this.error ? -4104632 : -13544598);
                    this.activity.statusText.setBackground(this.activity.roundedBackground(this.error ? -135446 : -268435457));
                    break;
                }
                break;
            default:
                // Computed from the original message before mapping, because it decides the
                // colours later.
                boolean attentionState = this.message.contains("未找到") || this.message.contains("请连接相机") || this.message.contains("等待设备");
                int highlight = 1;
                TextView textView = this.activity.statusText;
                if (this.message.contains("本专版仅支持")) {
                    message = "这台相机暂不支持，请使用配套相机";
                } else if (this.message.contains("彩色画面不可用")) {
                    message = "没有收到照片，请重新连接相机";
                } else if (this.error && (this.message.contains("对齐不可用") || this.message.contains("未就绪"))) {
                    message = "画面还没准备好，请重新连接相机";
                } else if (this.error && this.message.contains("无法解码")) {
                    message = "照片没打开，请再拍一次";
                } else if (this.message.contains("框选") || this.message.contains("快照就绪")) {
                    if (this.error) {
                        message = "这次没测出来，请重新框选";
                    } else {
                        message = "照片已保存，请框住物体";
                    }
                } else if (this.message.contains("保存")) {
                    if (this.error) {
                        message = "保存没完成，请检查手机剩余空间";
                    } else {
                        message = "正在保存照片…";
                    }
                } else if (this.message.contains("计算") || this.message.contains("分割") || this.message.contains("内核")) {
                    if (this.error) {
                        message = "这次没测出来，请重新框选";
                    } else {
                        message = "正在计算，请稍候…";
                    }
                } else if (this.message.contains("拍摄") || this.message.contains("采集") || this.message.contains("配对帧") || this.message.contains("扰动帧")) {
                    if (this.error) {
                        message = "没拍成功，请再试一次";
                    } else {
                        message = "正在拍摄，请保持不动…";
                    }
                } else if ((this.message.contains("就绪") && !this.message.contains("未就绪")) || this.message.contains("预览已恢复")) {
                    message = "对准物体，点击拍摄";
                } else if (this.message.contains("权限")) {
                    message = "弹出提示时，请点“允许”";
                } else if (this.message.contains("未找到") || this.message.contains("请连接相机") || this.message.contains("等待设备")) {
                    message = "请把相机连接到手机";
                } else if (this.message.contains("断开") || this.message.contains("连接") || this.message.contains("重连") || this.message.contains("USB")) {
                    message = "正在连接相机…";
                } else {
                    if (this.error) {
                        message = "暂时测不了，请检查相机连接";
                    } else {
                        message = "正在准备相机…";
                    }
                }
                textView.setText(message);
                if (this.activity.alignmentCapturePage && this.activity.alignmentHint != null) {
                    // The hint copies the mapped text from the status view, not the raw message.
                    this.activity.alignmentHint.setText(this.activity.statusText.getText());
                }
                // Errors are highlighted unless they only mean the camera is not connected yet
                if (!this.error || attentionState) {
                    // For example, error=true with a not-found message gives 0 and the normal
                    // colours, while error=true with a save failure keeps 1 and the highlight.
                    highlight = 0;
                }
                this.activity.statusText.setTextColor(highlight != 0 ? -4104632 : -13544598);
                this.activity.statusText.setBackground(this.activity.roundedBackground(highlight != 0 ? -135446 : -268435457));
                break;
        }
    }
}
