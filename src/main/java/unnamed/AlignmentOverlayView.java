/*
 * Draws the alignment photo fitted into the view, then the outline bitmap and the box projected
 * from the stored intrinsics, both moved by the current offset and clipped to the photo. A
 * one-finger drag records the offset at touch-down, converts the screen distance to frame pixels,
 * clamps the result through setOffset and notifies changeListener after each move or release.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Step 3 of quick alignment: the photo, with the depth outline and the projected virtual box drawn
 * on top, both shifted by the depth-to-RGB offset. Dragging moves that offset, in 640x480 pixels,
 * within ±320 and ±240.
 */
public final class AlignmentOverlayView extends View {
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF photoRect = new RectF();
    public final RectF outlineRect = new RectF();

    public Bitmap photo;
    /** Owned by this view: its pixels are the outline on transparent ground. */
    public Bitmap outlineBitmap;
    /**
     * Eight corners in camera space. boxOutline holds pairs of indices into those corners, one
     * pair per edge to draw.
     */
    public double[][] box;
    public int[][] boxOutline = new int[0][2];
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public float offsetX;
    public float offsetY;
    public Runnable changeListener;

    /** Drag state: the pointer, where it went down, and the offset at that moment. */
    public int activePointerId = -1;
    public PointF dragOrigin;
    public float[] frameData;

    public AlignmentOverlayView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.rgb(12, 25, 38));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(CaptureMeasurementUtils.dpToPixels(activity, 2.5f));
        linePaint.setColor(Color.rgb(255, 190, 44));
    }

    public final void setOffset(int x, int y) {
        // For example, x = 400 becomes 320 and y = -300 becomes -240.
        offsetX = Math.max(-320, Math.min(320, x));
        offsetY = Math.max(-240, Math.min(240, y));
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FitRect mapping = FitRect.fit(640f, 480f, getWidth(), getHeight());
        if (!mapping.isValid()) return;
        photoRect.set(mapping.left, mapping.top, mapping.left + mapping.width, mapping.top + mapping.height);
        // Converts frame pixels to screen pixels: an offset of 32 on a photo drawn 320 px wide
        // moves the outline by 16 px.
        float shiftX = offsetX / 640f * mapping.width;
        float shiftY = offsetY / 480f * mapping.height;
        canvas.save();
        // The clip keeps the shifted outline and any projected lines inside the photo area.
        canvas.clipRect(photoRect);
        if (photo != null && !photo.isRecycled()) {
            canvas.drawBitmap(photo, null, photoRect, bitmapPaint);
        }
        if (outlineBitmap != null && !outlineBitmap.isRecycled()) {
            outlineRect.set(photoRect);
            outlineRect.offset(shiftX, shiftY);
            canvas.drawBitmap(outlineBitmap, null, outlineRect, bitmapPaint);
        }
        if (box != null && box.length == 8) {
            float[][] projected = new float[8][];
            for (int i = 0; i < 8; i++) {
                // Corners at or behind 1 mm are not projected, and their edges are skipped.
                if (box[i] == null || box[i].length < 3 || box[i][2] <= 1.0) continue;
                // This is a pinhole projection with y flipped, so that up in camera space is up on
                // screen. For example, with fx 570 and cx 320, the point (100, 0, 1000) lands at
                // px = 57 + 320 = 377, plus offsetX. The result is passed on as a fraction of 640
                // and 480.
                double px = fx * box[i][0] / box[i][2] + cx + offsetX;
                double py = cy - fy * box[i][1] / box[i][2] + offsetY;
                projected[i] = new float[] {mapping.mapX((float) px / 640f), mapping.mapY((float) py / 480f)};
            }
            for (int[] edge : boxOutline) {
                float[] a = projected[edge[0]];
                float[] b = projected[edge[1]];
                if (a != null && b != null) canvas.drawLine(a[0], a[1], b[0], b[1], linePaint);
            }
        }
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        FitRect mapping = FitRect.fit(640f, 480f, getWidth(), getHeight());
        if (!mapping.isValid()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer is tracked, and later pointer-down events fall to the
                // default case. If that pointer's index is lost, the move is ignored.
                activePointerId = event.getPointerId(0);
                dragOrigin = new PointF(event.getX(), event.getY());
                frameData = new float[] {offsetX, offsetY};
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                int index = event.findPointerIndex(activePointerId);
                // For example, with the photo drawn 1280 px wide, a 100 px drag moves the offset
                // by 50 frame pixels, rounded and then clamped.
                if (dragOrigin != null && frameData != null && index >= 0) {
                    // Screen distance is turned back into frame pixels before it is added.
                    setOffset(Math.round(frameData[0] + (event.getX(index) - dragOrigin.x) * 640f / mapping.width),
                            Math.round(frameData[1] + (event.getY(index) - dragOrigin.y) * 480f / mapping.height));
                    if (changeListener != null) changeListener.run();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
                // On release the drag counts as a click, then falls through to reset the drag
                // state, the same way a cancel does.
                performClick();
            }
            // fall through
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                dragOrigin = null;
                frameData = null;
                return true;
            default:
                return false;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
