/*
 * Hands the result of a finished capture back to MeasurementActivity and switches its screen into
 * snapshot mode. run first checks that the activity is alive, that captureId is still the current
 * generation and that measurement is ready. If any check fails, the bitmap is recycled and nothing
 * else changes. Otherwise the frames, record and registration become the activity's current
 * snapshot, the bitmap goes to the preview view, and the status text is updated. It may then also
 * open quick alignment and show a rate-limited low-storage toast.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.Toast;

import com.garnonex.astra.dramedex.MeasurementActivity;
import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.util.List;
import java.util.Locale;

public final class CaptureReadyTask implements Runnable {
    public final MeasurementActivity activity;
    public final long captureId;
    public final Bitmap bitmap;
    public final List frames;
    public final CaptureRecord capture;
    public final DepthRegistrationResult registration;
    public final double captureMs;
    public final double saveMs;
    public final boolean storageWarning;

    public CaptureReadyTask(MeasurementActivity activity, long captureId, Bitmap bitmap, List frames,
                            CaptureRecord capture, DepthRegistrationResult registration,
                            double captureMs, double saveMs, boolean storageWarning) {
        this.activity = activity;
        this.captureId = captureId;
        this.bitmap = bitmap;
        this.frames = frames;
        this.capture = capture;
        this.registration = registration;
        this.captureMs = captureMs;
        this.saveMs = saveMs;
        this.storageWarning = storageWarning;
    }

    @Override
    public final void run() {

        // The task owns the bitmap until it is handed to setFrame, so a stale or discarded result
        // must free the bitmap here.
        if (activity.destroyed || !activity.generation.isCurrent(captureId) || !activity.measurementReady) {
            bitmap.recycle();
            return;
        }

        // snapshotGeneration is set to captureId so that FrameSelectionView can later refuse to
        // measure if the generation moves on. That view also requires frames to hold exactly 5
        // entries before measuring.
        activity.currentFrames = frames;
        activity.latestSnapshot = capture;
        activity.registration = registration;
        activity.snapshotGeneration = captureId;
        activity.processing = true;
        // setFrame takes ownership of the bitmap and recycles the frame shown before it. Enabling
        // drag then lets the user draw the selection that starts a measurement.
        activity.previewView.setFrame(bitmap);
        activity.previewView.setDragEnabled(true);
        activity.reselectButton.setEnabled(true);
        activity.modeLabel.setText("RGB · 拖动框选");
        // From here on, the capture button's label reads "return to preview".
        activity.captureButton.setEnabled(activity.measurementReady);
        activity.captureButton.setText("返回预览");
        activity.showResultText("请在照片上拖动框选物体，松手后自动计算。");
        activity.setHint("照片已保存");
        // The timings are rounded to whole milliseconds by %.0f, so 123.6 ms shows as 124.
        activity.showStatus(String.format(Locale.CHINA, "快照就绪 · 拍摄 %.0f ms · 保存 %.0f ms · 等待框选", captureMs, saveMs),
                false);
        activity.postStatusHint("③ 快照已保存 · 在 RGB 图上框选待测物体");
        // openAlignmentOnSnapshot is cleared before the intent is sent, so QuickAlignmentActivity
        // opens only once for this flag.
        if (activity.openAlignmentOnSnapshot && activity.latestSnapshot != null) {
            activity.openAlignmentOnSnapshot = false;
            Intent next = new Intent(activity, QuickAlignmentActivity.class);
            next.putExtra("capture_directory", activity.latestSnapshot.file.getAbsolutePath());
            // Request code 731 is the code the activity's onActivityResult receives when quick
            // alignment returns.
            activity.startActivityForResult(next, 731);
        }

        // Low-storage warning is shown at most once per minute.
        long now = SystemClock.elapsedRealtimeNanos();
        // lastStorageWarningNanos of zero means the warning has never been shown. 60_000_000_000 ns
        // is 60 s.
        if (storageWarning && (activity.lastStorageWarningNanos == 0L || now - activity.lastStorageWarningNanos > 60_000_000_000L)) {
            // The timestamp changes only when the toast is actually shown, so the 60 s window
            // counts from the last warning the user saw.
            activity.lastStorageWarningNanos = now;
            Toast.makeText(activity, "手机空间快满了，请先腾出一些空间。已拍记录不会自动删除。", Toast.LENGTH_LONG).show();
        }
    }
}
