package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.Toast;

import com.garnonex.astra.dramedex.MeasurementActivity;
import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.util.List;
import java.util.Locale;

/**
 * Applies a finished capture to the activity's screen. It owns the bitmap until the bitmap is
 * handed to previewView or recycled.
 */
public final class CaptureReadyTask implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final Bitmap bitmap;
    public final List corners;
    public final CaptureRecord capture;
    public final DepthRegistrationResult calibration;
    public final double captureMs;
    public final double saveMs;
    public final boolean storageWarning;

    public CaptureReadyTask(MeasurementActivity activity, long captureId, Bitmap bitmap, List corners,
                            CaptureRecord capture, DepthRegistrationResult calibration,
                            double captureMs, double saveMs, boolean storageWarning) {
        this.activity = activity;
        this.captureId = captureId;
        this.bitmap = bitmap;
        this.corners = corners;
        this.capture = capture;
        this.calibration = calibration;
        this.captureMs = captureMs;
        this.saveMs = saveMs;
        this.storageWarning = storageWarning;
    }

    @Override
    public final void run() {
        MeasurementActivity target = activity;
        long id = captureId;
        Bitmap targetBitmap = bitmap;
        List targetCorners = corners;
        CaptureRecord targetCapture = capture;
        DepthRegistrationResult result = calibration;
        double capMs = captureMs;
        double sMs = saveMs;
        boolean storage = storageWarning;

        // If the capture is stale, the activity is gone or measurement is not ready, no view takes
        // the bitmap, so it is recycled here.
        if (target.destroyed || !target.generation.isCurrent(id) || !target.measurementReady) {
            targetBitmap.recycle();
            return;
        }

        target.currentFrames = targetCorners;
        target.latestSnapshot = targetCapture;
        target.currentResult = result;
        target.resultSequence = id;
        target.processing = true;
        // setFrame takes ownership and recycles the previously shown frame.
        target.previewView.setFrame(targetBitmap);
        target.previewView.setDragEnabled(true);
        target.reselectButton.setEnabled(true);
        target.modeLabel.setText("RGB · 拖动框选");
        target.captureButton.setEnabled(target.measurementReady);
        // From here on the capture button returns to the preview instead of capturing.
        target.captureButton.setText("返回预览");
        target.showResultText("请在照片上拖动框选物体，松手后自动计算。");
        target.setHint("照片已保存");
        target.showStatus(String.format(Locale.CHINA, "快照就绪 · 拍摄 %.0f ms · 保存 %.0f ms · 等待框选", capMs, sMs),
                false);
        target.postStatusHint("③ 快照已保存 · 在 RGB 图上框选待测物体");
        // resultShown is cleared before the intent is sent, so QuickAlignmentActivity opens only
        // once for this flag.
        if (target.resultShown && target.latestSnapshot != null) {
            target.resultShown = false;
            Intent next = new Intent(target, QuickAlignmentActivity.class);
            next.putExtra("capture_directory", target.latestSnapshot.file.getAbsolutePath());
            target.startActivityForResult(next, 731);
        }

        // Low-storage warning is shown at most once per minute.
        long now = SystemClock.elapsedRealtimeNanos();
        // lastEventNanos of zero means the warning has never been shown. 60_000_000_000 ns is 60
        // s.
        if (storage && (target.lastEventNanos == 0L || now - target.lastEventNanos > 60_000_000_000L)) {
            target.lastEventNanos = now;
            Toast.makeText(target, "手机空间快满了，请先腾出一些空间。已拍记录不会自动删除。", Toast.LENGTH_LONG).show();
        }
    }
}
