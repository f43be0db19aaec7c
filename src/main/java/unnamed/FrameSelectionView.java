/*
 * Displays a camera frame fitted into the view and lets the user drag a selection rectangle over
 * it. The selection is kept in normalized image units from 0 to 1. It can also draw the projected
 * edges of a 3D box. updateImageRect recomputes imageMapping before every draw and every touch,
 * and that mapping converts between normalized units and view pixels. On touch-up the selection is
 * converted to 640x480 pixels and passed on if it is big enough and has changed. Action type 0
 * checks MeasurementActivity's state, shifts the box into depth coordinates and queues a
 * MeasurementTask. Any other action type hands the pixel box to QuickAlignmentActivity.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.garnonex.astra.dramedex.MeasurementActivity;
import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.util.List;

public final class FrameSelectionView extends View {
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint shadePaint = new Paint();
    public final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF viewRect = new RectF();
    public final RectF selectionRect = new RectF();
    public final RectF selectionScreenRect = new RectF();

    public Bitmap frame;
    public boolean selecting;
    public boolean dragEnabled;
    /**
     * Starts as a fit of an empty source into an empty view. It is replaced before use by
     * updateImageRect.
     */
    public FitRect imageMapping = FitRect.fit(0f, 0f, 0f, 0f);
    /**
     * The anchor is the fixed corner opposite the one being dragged. handleDx and handleDy hold
     * the offset from the finger to the dragged corner, so the corner does not jump to the touch
     * point.
     */
    public float anchorX;
    public float anchorY;
    public float handleDx;
    public float handleDy;

    public boolean showLines = true;
    /**
     * When set, this holds the 8 corners of a box, each given as x, y, z in camera space. They are
     * drawn only if exactly 8 are present.
     */
    public double[][] depthPoints;
    /**
     * Each pair names two indices into depthPoints that are joined by a line, so every index must
     * be from 0 to 7.
     */
    public int[][] lineIndexPairs = new int[0][2];
    /**
     * These are the pinhole intrinsics used to project depthPoints. The principal point 320,240 is
     * the centre of the 640x480 frame.
     */
    public double focalX = 570.342166;
    public double focalY = 570.341947;
    public double principalX = 320.0;
    public double principalY = 240.0;
    /**
     * These pixel shifts are added to every projected point before it is normalized.
     */
    public float offsetX;
    public float offsetY;

    /**
     * The selection and its flag are saved on touch-down. ACTION_CANCEL restores them, and
     * ACTION_UP compares against them to detect an unchanged selection.
     */
    public final RectF lastSelection = new RectF();
    public boolean wasSelected;
    public ActivityTarget actionTarget;
    /** While frozen, live preview frames are not taken; the shown frame stays. */
    public volatile boolean frozen;

    public FrameSelectionView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.rgb(12, 25, 38));
        shadePaint.setColor(0x33000000);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(dp(3f));
        boxPaint.setColor(Color.rgb(112, 221, 98));
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(dp(13f));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2.5f));
        linePaint.setColor(Color.rgb(255, 190, 44));
    }

    /**
     * Only the box overlay is cleared; the drag selection is left as it is.
     */
    public final void reset() {
        depthPoints = null;
        lineIndexPairs = new int[0][2];
        invalidate();
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // Selection converted to pixel coordinates of the 640x480 frame.
    public final FrameRect selectionPixels() {
        if (!selecting || frame == null) {
            return null;
        }
        // For a selection of 0.1 to 0.5 across and 0.2 to 0.6 down, this gives a=64, b=320, c=96,
        // d=288, so the result is (64, 96, 320, 288).
        int a = Math.round(selectionRect.left * 640.0F);
        int b = Math.round(selectionRect.right * 640.0F);
        int c = Math.round(selectionRect.top * 480.0F);
        int d = Math.round(selectionRect.bottom * 480.0F);
        // min and max allow for reversed edges. left and top are clamped into 639 and 479, and
        // right and bottom are forced at least 1 past them. The result is therefore never empty,
        // even for a zero-size selection.
        int left = Math.max(0, Math.min(639, Math.min(a, b)));
        int top = Math.max(0, Math.min(479, Math.min(c, d)));
        int right = Math.max(left + 1, Math.min(640, Math.max(a, b)));
        int bottom = Math.max(top + 1, Math.min(480, Math.max(c, d)));
        return new FrameRect(left, top, right, bottom);
    }

    public final void setSelectionListener(ActivityTarget target) {
        actionTarget = target;
    }

    public final void setFrozen(boolean value) {
        frozen = value;
    }

    /** A shown snapshot freezes the preview; hiding it thaws the preview and ends dragging. */
    public final void setSnapshotVisible(boolean visible) {
        setFrozen(visible);
        if (!visible) setDragEnabled(false);
    }

    public final void resumePreview() {
        cancelSelection();
        reset();
        setSnapshotVisible(false);
    }

    public final void cancelSelection() {
        selecting = false;
        invalidate();
    }

    /**
     * The view owns the frame it shows. The old bitmap is recycled unless it is the same object or
     * already recycled, so callers must not use a bitmap again after replacing it.
     */
    public final void setFrame(Bitmap next) {
        Bitmap old = frame;
        frame = next;
        if (old != null && old != next && !old.isRecycled()) {
            old.recycle();
        }
        invalidate();
    }

    public final void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        invalidate();
    }

    /**
     * The frame's size is fitted into the view's size, with 0x0 when there is no frame. viewRect
     * is the same placement written as left, top, right and bottom in view pixels.
     */
    public final void updateImageRect() {
        float sourceWidth = frame == null ? 0f : frame.getWidth();
        float sourceHeight = frame == null ? 0f : frame.getHeight();
        imageMapping = FitRect.fit(sourceWidth, sourceHeight, getWidth(), getHeight());
        viewRect.set(
                imageMapping.left,
                imageMapping.top,
                imageMapping.left + imageMapping.width,
                imageMapping.top + imageMapping.height
        );
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap == null) {
            canvas.drawText("等待相机画面", getWidth() / 2f, getHeight() / 2f, labelPaint);
            return;
        }
        updateImageRect();
        canvas.drawBitmap(bitmap, null, viewRect, bitmapPaint);

        // The selection is mapped to view pixels, and the image outside it is dimmed with four
        // bands above, below, left and right. Everything is clipped to viewRect, and a dot is
        // drawn at each corner.
        if (selecting) {
            float left = imageMapping.mapX(selectionRect.left);
            float top = imageMapping.mapY(selectionRect.top);
            float right = imageMapping.mapX(selectionRect.right);
            float bottom = imageMapping.mapY(selectionRect.bottom);
            selectionScreenRect.set(left, top, right, bottom);
            canvas.save();
            canvas.clipRect(viewRect);
            canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, selectionScreenRect.top, shadePaint);
            canvas.drawRect(viewRect.left, selectionScreenRect.bottom, viewRect.right, viewRect.bottom, shadePaint);
            canvas.drawRect(viewRect.left, selectionScreenRect.top, selectionScreenRect.left,
                    selectionScreenRect.bottom, shadePaint);
            canvas.drawRect(selectionScreenRect.right, selectionScreenRect.top, viewRect.right,
                    selectionScreenRect.bottom, shadePaint);
            canvas.drawRect(selectionScreenRect, boxPaint);
            float radius = dp(4f);
            canvas.drawCircle(selectionScreenRect.left, selectionScreenRect.top, radius, pointPaint);
            canvas.drawCircle(selectionScreenRect.right, selectionScreenRect.top, radius, pointPaint);
            canvas.drawCircle(selectionScreenRect.left, selectionScreenRect.bottom, radius, pointPaint);
            canvas.drawCircle(selectionScreenRect.right, selectionScreenRect.bottom, radius, pointPaint);
            canvas.restore();
        } else if (dragEnabled) {
            canvas.drawText("拖动框选物体", getWidth() / 2f, getHeight() - dp(20f), labelPaint);
        }

        if (showLines && depthPoints != null && depthPoints.length == 8 && !viewRect.isEmpty()) {
            // Project the 3D box corners into the frame and draw its edges.
            float[][] projected = new float[8][];
            for (int i = 0; i < depthPoints.length; i++) {
                // A corner that is missing, has fewer than 3 values, or has z at or below 1.0 is
                // skipped. Any edge that touches a skipped corner is not drawn.
                if (depthPoints[i] == null || depthPoints[i].length < 3 || depthPoints[i][2] <= 1.0) {
                    continue;
                }
                // The y term is subtracted because camera y points up while image rows go down.
                // For example, (0.1, 0.05, 2.0) projects to px ≈ 348.5 and py ≈ 225.7, which
                // become about 0.545 and 0.470 after dividing by 640 and 480.
                double px = focalX * depthPoints[i][0] / depthPoints[i][2] + principalX + offsetX;
                double py = principalY - focalY * depthPoints[i][1] / depthPoints[i][2] + offsetY;
                projected[i] = new float[]{
                        imageMapping.mapX((float) px / 640.0F),
                        imageMapping.mapY((float) py / 480.0F)
                };
            }
            canvas.save();
            canvas.clipRect(viewRect);
            for (int[] edge : lineIndexPairs) {
                float[] a = projected[edge[0]];
                float[] b = projected[edge[1]];
                if (a != null && b != null) {
                    canvas.drawLine(a[0], a[1], b[0], b[1], linePaint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed when there is no frame, dragging is off or
        // the mapping is not valid.
        if (frame == null || !dragEnabled) {
            return false;
        }
        updateImageRect();
        if (!imageMapping.isValid()) {
            return false;
        }
        float x;
        float normalizedX;
        if (imageMapping.isValid()
                && !Float.isNaN(normalizedX = (event.getX() - imageMapping.left) / imageMapping.width)) {
            // The touch is converted to normalized image units and clamped to 0..1, so touches in
            // the letterbox snap to the image edge. A NaN result falls back to 0.
            x = Math.max(0f, Math.min(1f, normalizedX));
        } else {
            x = 0f;
        }
        float y;
        float normalizedY;
        if (imageMapping.isValid()
                && !Float.isNaN(normalizedY = (event.getY() - imageMapping.top) / imageMapping.height)) {
            y = Math.max(0f, Math.min(1f, normalizedY));
        } else {
            y = 0f;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                wasSelected = selecting;
                lastSelection.set(selectionRect);
                // When touching near a corner of an existing selection, drag that corner.
                float[] nearest = null;
                if (selecting) {
                    float left = selectionRect.left;
                    float top = selectionRect.top;
                    float right = selectionRect.right;
                    float bottom = selectionRect.bottom;
                    // The hit radius is 24 dp turned into normalized units for each axis. The test
                    // below is an ellipse distance, and it passes when the value is 1 or less.
                    float radiusX = dp(24f) / viewRect.width();
                    float radiusY = dp(24f) / viewRect.height();
                    if (!(radiusX <= 0f) && !(radiusY <= 0f)) {
                        // Each entry lists a corner's x and y and then the x and y of the corner
                        // opposite it. The opposite corner becomes the anchor when that corner is
                        // hit. Because of <=, a later corner wins a tie.
                        float[][] corners = {
                                {left, top, right, bottom},
                                {right, top, left, bottom},
                                {left, bottom, right, top},
                                {right, bottom, left, top}
                        };
                        float distance = 1f;
                        for (float[] corner : corners) {
                            float dx = (x - corner[0]) / radiusX;
                            float dy = (y - corner[1]) / radiusY;
                            float current = dy * dy + dx * dx;
                            if (current <= distance) {
                                nearest = new float[]{corner[2], corner[3]};
                                distance = current;
                            }
                        }
                    }
                }
                anchorX = nearest == null ? x : nearest[0];
                anchorY = nearest == null ? y : nearest[1];
                // The dragged corner is whichever edge is not the anchor. For a selection from 0.2
                // to 0.6 and a touch at 0.59, anchorX is 0.2 and handleDx is 0.6 − 0.59 = 0.01.
                handleDx = nearest == null ? 0f : (nearest[0] == selectionRect.left ? selectionRect.right : selectionRect.left) - x;
                handleDy = nearest == null ? 0f : (nearest[1] == selectionRect.top ? selectionRect.bottom : selectionRect.top) - y;
                // With no corner hit, a new zero-size selection starts at the touch point and the
                // touch point is also its anchor.
                if (nearest == null) {
                    selectionRect.set(x, y, x, y);
                }
                selecting = true;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                float moveX = Math.max(0f, Math.min(1f, x + handleDx));
                float moveY = Math.max(0f, Math.min(1f, y + handleDy));
                // The rectangle spans the anchor and the moved corner. min and max keep left ≤
                // right even when dragging past the anchor.
                selectionRect.set(Math.min(anchorX, moveX), Math.min(anchorY, moveY),
                        Math.max(anchorX, moveX), Math.max(anchorY, moveY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                float endX = Math.max(0f, Math.min(1f, x + handleDx));
                float endY = Math.max(0f, Math.min(1f, y + handleDy));
                selectionRect.set(Math.min(anchorX, endX), Math.min(anchorY, endY),
                        Math.max(anchorX, endX), Math.max(anchorY, endY));
                FrameRect accepted = selectionPixels();
                // A box under 30 pixels on either side is dropped. A plain tap, which makes a
                // zero-size box, ends up here.
                if (accepted == null || (accepted.right - accepted.left < 30 || accepted.bottom - accepted.top < 30)) {
                    selecting = false;
                    announceForAccessibility("框太小，请框大一点。");
                    Toast.makeText(getContext(), "框太小，请框大一点。", Toast.LENGTH_SHORT).show();
                }
                invalidate();
                performClick();
                // The selection is passed on only if it is new or has changed since touch-down.
                // Tapping a corner without moving restores the same rectangle and sends nothing.
                if (selecting && actionTarget != null && (!wasSelected || !selectionRect.equals(lastSelection))) {
                    int type = actionTarget.actionType;
                    Activity target = actionTarget.activity;
                    switch (type) {
                        case 0: {
                            MeasurementActivity activity = (MeasurementActivity) target;
                            // The checks run in order: a stale snapshot generation, then missing
                            // state or work already in progress, then a box that is too small,
                            // then unavailable depth alignment. Each failure shows a message and
                            // exits the switch.
                            if (!activity.generation.isCurrent(activity.snapshotGeneration) && activity.latestSnapshot != null) {
                                activity.showResultText("照片已保留。相机连接已改变，请返回预览后重新拍摄再测量。");
                                break;
                            }
                            if (!activity.measurementReady || activity.busy || activity.calculating
                                    || activity.latestSnapshot == null || activity.currentFrames.size() != 5) {
                                activity.showResultText("请先拍摄，再框选物体。");
                                break;
                            }
                            FrameRect selection = activity.previewView.selectionPixels();
                            if (selection == null || selection.right - selection.left < 30
                                    || selection.bottom - selection.top < 30) {
                                activity.showResultText("请在照片上拖出一个更大的框。");
                                break;
                            }
                            if (!activity.depthAlignment.available) {
                                activity.showResultText("画面还没准备好，重新连接相机后再试。");
                                activity.showStatus("RGB—Depth 对齐不可用 · 本次不计算", true);
                                break;
                            }
                            // Shift the RGB selection into depth frame coordinates.
                            DepthRegistrationResult registration = activity.registration;
                            int shiftX = registration.offsetX;
                            int shiftY = registration.offsetY;
                            CaptureMeasurementUtils.checkShiftRange(shiftX, shiftY);
                            // The registration offset is subtracted and the result is clamped to
                            // the 640x480 depth frame. For a selection of (100, 50, 300, 250) with
                            // offset (20, −10), the depth box is (80, 60, 280, 260).
                            int depthLeft = Math.max(0, selection.left - shiftX);
                            int depthTop = Math.max(0, selection.top - shiftY);
                            int depthRight = Math.min(640, selection.right - shiftX);
                            int depthBottom = Math.min(480, selection.bottom - shiftY);
                            if (depthRight <= depthLeft || depthBottom <= depthTop) {
                                activity.showResultText("所选区域没有对应的深度画面，请移动框选或重新校准。");
                                break;
                            }
                            FrameRect depthRegion = new FrameRect(depthLeft, depthTop, depthRight, depthBottom);
                            if (depthRegion.right - depthRegion.left < 30 || depthRegion.bottom - depthRegion.top < 30) {
                                activity.showResultText("框靠近照片边缘，请往里移一点或框大一点。");
                                break;
                            }
                            List frames = activity.currentFrames;
                            CaptureRecord snapshot = activity.latestSnapshot;
                            GenerationState generation = activity.generation;
                            long currentId;
                            // The current generation is read while holding the generation object's
                            // lock. The MeasurementTask is tagged with this value.
                            synchronized (generation) {
                                currentId = generation.generation;
                            }
                            SessionInfo session = activity.sessionInfo;
                            // With no session info, an empty string is passed as the serial.
                            String deviceSerial = session == null ? "" : session.summary();
                            // calculating is set and dragging is disabled before the task is
                            // queued. Because calculating is checked above, a second selection
                            // cannot start another calculation while this one runs.
                            activity.calculating = true;
                            activity.captureButton.setEnabled(false);
                            activity.reselectButton.setEnabled(false);
                            activity.previewView.setDragEnabled(false);
                            activity.previewView.reset();
                            activity.showResultText("正在计算，请稍候…");
                            activity.postStatusHint("④ 计算中 · 分割目标并拟合长方体");
                            activity.executor.execute(new MeasurementTask(activity, frames, depthRegion, snapshot,
                                    currentId, registration, activity.hardwareD2cEnabled, activity.rgbCameraId,
                                    deviceSerial));
                            break;
                        }
                        default:
                            ((QuickAlignmentActivity) target).onRoiSelected(accepted);
                            break;
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture restores the selection and flag that were saved on
                // touch-down.
                selecting = wasSelected;
                selectionRect.set(lastSelection);
                invalidate();
                return true;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
