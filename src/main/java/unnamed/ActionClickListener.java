/*
 * Dispatches a click according to a fixed action id. Ids 0 to 2 cast the target to the measurement
 * activity and open its alignment page, start or reset a capture, or clear the region selection.
 * Any other id runs the target as a Runnable. The capture branch resets the activity's shared
 * frame buffers under its frame lock before it sets the capturing flag. It then updates the
 * preview and buttons on the clicking thread and posts a delayed callback that carries the capture
 * start time.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

public final class ActionClickListener implements View.OnClickListener {
            /**
             * Must be a MeasurementActivity for ids 0 to 2 and a Runnable for any other id; a
             * mismatched pairing fails with ClassCastException only when the click arrives.
             */
            public final Object target;
            public final int actionId;
            public ActionClickListener(int actionId, Object target) {
                this.actionId = actionId;
                this.target       = target;
               }
            @Override public final void onClick(View v) {
                final MeasurementActivity activity;
                switch (actionId) {
                case 0:
                    activity = (MeasurementActivity) target;
                    activity.showAlignmentPage();
                    return;
                case 1:
                    activity = (MeasurementActivity) target;
                    final long captureStartNanos;
                    // A click while processing, or while a snapshot is held, resets the preview
                    // instead of starting a capture, so the same button both starts and clears a
                    // capture.
                    if (activity.processing || activity.latestSnapshot != null) {
                        activity.resetPreview();
                        return;
                    }
                    // When measurement is not ready, the button first asks for camera permission.
                    // It schedules a reconnect only once permission is held, and restarts the
                    // retry counter from zero.
                    if (!activity.measurementReady) {
                        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            activity.requestCameraPermission();
                        } else {
                            activity.retryCount = 0;
                            activity.scheduleReconnect("用户手动重新连接");
                        }
                    } else if (!activity.destroyed
                            && activity.generation.isUsable()
                            && activity.measurementReady
                            && !activity.capturing
                            && !activity.resultsReady) {
                        // A capture starts only if the activity is alive, its generation is usable
                        // and no capture or finished result is pending; otherwise the click does
                        // nothing. The start time comes from elapsedRealtimeNanos and is reused
                        // below for the tracker, the window start and the callback.
                        captureStartNanos = SystemClock.elapsedRealtimeNanos();
                        // All buffers and counters are reset in one block under frameLock so other
                        // code locking it never sees a half-cleared state. capturing is set last,
                        // after requiredFrames is read from the stability tracker at the same
                        // start time.
                        synchronized (activity.frameLock) {
                            activity.openAlignmentOnSnapshot = activity.alignmentRequested;
                            activity.frames.clear();
                            activity.currentFrames = Collections.emptyList();
                            activity.latestSnapshot = null;
                            // Long.MIN_VALUE and -1 sit below any real timestamp or index, so the
                            // next frame always compares as newer.
                            activity.lastFrameTimestamp = Long.MIN_VALUE;
                            activity.lastFrameIndex = -1;
                            activity.collectedCount = 0;
                            activity.totalCollected = 0;
                            activity.requiredFrames = activity.stabilityTracker.checkState(captureStartNanos);
                            activity.windowStartNanos = captureStartNanos;
                            activity.capturing = true;
                        }
                        activity.processing = false;
                        // Release the capture cache on the background executor instead of the click handler.
                        try {
                            // A shut-down executor rejects the task; the release is then skipped
                            // and logged, and the capture still goes ahead.
                            activity.backgroundExecutor.execute(new CacheReleaseTask());
                        } catch (RejectedExecutionException ignored) {
                            Log.d("AstraMeasurement", "Capture cache release skipped after shutdown");
                        }
                        activity.previewView.setSnapshotVisible(false);
                        activity.previewView.cancelSelection();
                        activity.previewView.reset();
                        activity.modeLabel.setText("RGB · 实时预览");
                        activity.captureButton.setEnabled(false);
                        activity.captureButton.setText("正在准备拍摄…");
                        activity.reselectButton.setEnabled(false);
                        activity.showResultText("正在拍摄，请保持相机稳定。");
                        activity.setHint("");
                        activity.showStatus("已开始采集，正在自动丢弃点击扰动帧：0/"
                                + activity.requiredFrames, false);
                        activity.postStatusHint("② 拍摄中 · 5 组配对帧将完整保存");

                        // The callback receives the same start time and a starting argument of 0,
                        // and runs on the preview view's thread 6200 ms later.
                        activity.previewView.postDelayed(new MeasurementCallback(activity,
                                captureStartNanos, 0), 6200L);
                    }
                    return;
                case 2:
                    activity = (MeasurementActivity) target;
                    // Reselection is refused while capturing or once results exist. Otherwise it
                    // clears the box, and prompts for a new one only when a snapshot is still
                    // held.
                    if (activity.resultsReady || activity.capturing) return;
                    activity.previewView.cancelSelection();
                    activity.previewView.reset();
                    if (activity.latestSnapshot != null) {
                        activity.showResultText("请在照片上重新框选物体。");
                        activity.showStatus("快照就绪 · 等待重新框选", false);
                    }
                    return;
                default:
                    // Any other id runs the Runnable synchronously on the clicking thread.
                    Runnable task = (Runnable) target;
                    task.run();
                }
            }
        }
