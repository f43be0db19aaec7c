/*
 * Runs the quick-alignment screen. onCreate() builds the layout with a spinner and queues an
 * AlignmentTask that loads the capture directory on a single worker thread. showCaptureView() then
 * shows the 640x480 frame in a draggable selection view, and onRoiSelected() queues an
 * ActivityTask for the chosen box. busy marks queued work and blocks new selections and the back
 * button until showStatus() clears it. requestId is incremented on each new view, selection, and
 * destroy, and the selection task receives the current value.
 */
package com.garnonex.astra.dramedex;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityTarget;
import unnamed.ActivityTask;
import unnamed.AlignmentAction;
import unnamed.AlignmentOverlayView;
import unnamed.AlignmentTask;
import unnamed.CalibrationHeader;
import unnamed.CaptureHistory;
import unnamed.DepthRegistrationResult;
import unnamed.FrameRect;
import unnamed.FrameSelectionView;

/** Quick alignment screen: the user frames the object with a box on the captured frame. */
public final class QuickAlignmentActivity extends Activity {
    /**
     * Having a single thread means the loading task and later selection tasks run one at a time in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public String deviceSerial;

    public CaptureHistory session;

    public DepthRegistrationResult registration;

    public Bitmap bitmap;

    public int[] pixels;

    public double[] points;

    public FrameRect roi;

    /**
     * It is volatile because its current value is read from the worker thread as well as the UI
     * thread.
     */
    public volatile int requestId;

    public CalibrationHeader header;

    public TextView statusText;

    public FrameLayout previewContainer;

    public FrameSelectionView cropView;

    public AlignmentOverlayView result;

    public TextView hintText;

    public LinearLayout resultContainer;

    public String rgbOrientationProfile;

    public Integer savedX;

    public Integer savedY;

    public int[] savedRoi;

    public boolean hardwareD2cEnabled;

    public boolean rgbSourceMirrored;

    public boolean busy;

    public boolean destroyed;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        header = new CalibrationHeader(this, 2, "正在准备点云…",
                new AlignmentAction(this, 4), new AlignmentAction(this, 6));
        statusText = header.descriptionView;
        previewContainer = header.imageContainer;
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xff54d5ef));
        // The spinner is 36 dp square and centred in the preview area until the captured frame
        // replaces it.
        previewContainer.addView(progress, new FrameLayout.LayoutParams(
                Math.round(36 * getResources().getDisplayMetrics().density),
                Math.round(36 * getResources().getDisplayMetrics().density),
                Gravity.CENTER));
        hintText = new TextView(this);
        hintText.setText("");
        hintText.setTextSize(12);
        hintText.setTextColor(0xff607789);
        hintText.setGravity(Gravity.CENTER);
        hintText.setPadding(0, Math.round(12 * getResources().getDisplayMetrics().density), 0, 0);
        header.footerLayout.addView(hintText);
        resultContainer = new LinearLayout(this);
        resultContainer.setOrientation(LinearLayout.VERTICAL);
        header.footerLayout.addView(resultContainer);
        setContentView(header.rootLayout);
        // The restored box and offsets only fill savedRoi, savedX, and savedY here; "y" is read
        // only when "x" exists, since both are saved together.
        if (saved != null) {
            savedRoi = saved.getIntArray("roi");
            if (saved.containsKey("x")) {
                savedX = saved.getInt("x"); savedY = saved.getInt("y");
            }
        }
        String directory = getIntent().getStringExtra("capture_directory");
        // Set before the load is queued, so the back button only shows a toast until showStatus()
        // clears it.
        busy = true;
        AlignmentTask task = new AlignmentTask(this, directory, 1);
        executor.execute(task);
    }

    public final void showCaptureView() {
        // Incrementing the id here gives later work a new id before the old views are removed.
        requestId++;
        previewContainer.removeAllViews();
        resultContainer.removeAllViews();
        AlignmentOverlayView previous = result;
        if (previous != null) {
            previous.activePointerId = -1;
            previous.dragOrigin = null;
            previous.frameData = null;
            // The old result view's outline bitmap is recycled here, so that view must not draw again.
            if (previous.outlineBitmap != null) previous.outlineBitmap.recycle();
            previous.outlineBitmap = null;
        }
        result = null;
        cropView = new FrameSelectionView(this);
        // pixels must hold 640 x 480 ARGB values for this bitmap.
        cropView.setFrame(Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888));
        cropView.setDragEnabled(true);
        cropView.actionTarget = new ActivityTarget(this, 1);
        previewContainer.addView(cropView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        header.updateStep(2, "拖一个框，圈住完整物体。");
        hintText.setVisibility(View.VISIBLE);
        hintText.setGravity(Gravity.CENTER);
        hintText.setTextSize(12);
        hintText.setText("红色近 · 蓝色远");
    }

    public final void showStatus(String value) {
        // Any status update ends the busy state and allows dragging again.
        busy = false;
        statusText.setText(value);
        if (cropView != null) cropView.setDragEnabled(true);
        // When neither a selection view nor a result view exists, this removes the loading
        // spinner.
        if (cropView == null && result == null) {
            previewContainer.removeAllViews();
        }
    }

    @Override public final void onBackPressed() {
        if (busy) { Toast.makeText(this, "请稍候", Toast.LENGTH_SHORT).show(); return; }
        // From the result view, back returns to box selection with the previous box cleared
        // instead of leaving the screen.
        if (result != null) { roi = null; showCaptureView(); return; }
        finish();
    }

    @Override public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The box is saved as left, top, right, bottom, and the result offsets are rounded to
        // whole pixels.
        if (roi != null) state.putIntArray("roi", new int[]{roi.left, roi.top, roi.right, roi.bottom});
        if (result != null) {
            state.putInt("x", Math.round(result.offsetX));
            state.putInt("y", Math.round(result.offsetY));
        }
    }

    @Override public final void onDestroy() {
        // shutdown() lets a running task finish but accepts no new ones; destroyed and the new
        // requestId are set first.
        destroyed = true; requestId++; executor.shutdown();
        if (cropView != null) cropView.setFrame(null);
        AlignmentOverlayView previous = result;
        if (previous != null) {
            previous.activePointerId = -1;
            previous.dragOrigin = null;
            previous.frameData = null;
            if (previous.outlineBitmap != null) previous.outlineBitmap.recycle();
            previous.outlineBitmap = null;
        }
        if (bitmap != null) bitmap.recycle();
        super.onDestroy();
    }

    public final void onRoiSelected(FrameRect selected) {
        if (busy || session == null) return;
        // The box is clamped before use, and dragging is disabled until showStatus() re-enables
        // it.
        roi = selected.clampToScreen();
        busy = true;
        cropView.setDragEnabled(false);
        // The task receives this incremented id.
        int currentRequest = ++requestId;
        statusText.setText("正在识别物体…");
        executor.execute(new ActivityTask(this, currentRequest, 1));
    }

}
