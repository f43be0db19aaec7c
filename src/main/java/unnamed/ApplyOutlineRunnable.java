/*
 * Replaces an alignment screen's crop step with a draggable outline overlay once a measurement has
 * finished. It does nothing if the activity is destroyed or a newer request has started. Otherwise
 * it removes the crop view and its listener, builds an AlignmentOverlayView from the calibration
 * box and the camera intrinsics, and turns the 640×480 target mask into an outline bitmap. Filled
 * mask pixels get one colour and boundary pixels another. It then applies the starting offset,
 * clears the saved offset and ROI, and adds a Done button that runs an AlignmentTask with the
 * measured sample.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.util.Arrays;

public final class ApplyOutlineRunnable implements Runnable {
    public final QuickAlignmentActivity activity;
    /**
     * Request number this result belongs to; only a result whose number matches the activity's
     * current requestId is applied.
     */
    public final int generation;
    public final boolean[] mask;
    public final Calibration result;
    public final MeasurementResult sample;

    public ApplyOutlineRunnable(QuickAlignmentActivity activity,
                                int generation,
                                boolean[] mask,
                                Calibration result,
                                MeasurementResult sample) {
        this.activity = activity;
        this.generation = generation;
        this.mask = mask;
        this.result = result;
        this.sample = sample;
    }

    @Override
    public final void run() {
        QuickAlignmentActivity self = activity;
        // A stale or late result leaves the screen, including the busy flag, untouched.
        if (self.destroyed || self.requestId != generation) return;
        self.busy = false;
        // The crop view is detached and its selection listener cleared before the overlay takes
        // its place in the preview container.
        self.previewContainer.removeAllViews();
        self.cropView.setSelectionListener(null);
        self.cropView = null;
        self.resultContainer.removeAllViews();
        AlignmentOverlayView view = new AlignmentOverlayView(self);
        self.result = view;
        Bitmap source = self.bitmap;
        // A saved offset takes precedence over the registration's offset. Both are cleared below,
        // so a saved offset is used once.
        int offsetX = self.savedX == null ? self.registration.offsetX : self.savedX;
        int offsetY = self.savedY == null ? self.registration.offsetY : self.savedY;
        AlignmentAction onChange = new AlignmentAction(self, 1);
        view.photo = source;
        view.box = result.box;
        view.boxOutline = CaptureMeasurementUtils.findCuboidEdges(result.box);
        view.fx = result.fx;
        view.fy = result.fy;
        view.cx = result.cx;
        view.cy = result.cy;
        Bitmap previous = view.outlineBitmap;
        if (previous != null) {
            previous.recycle();
        }
        // Pixels outside the mask stay 0, which is fully transparent in ARGB_8888, so only the
        // object area tints the photo.
        int[] pixels = new int[mask.length];
        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                pixels[i] = 0x223bd6ed;
            }
        }
        // The loops below assume a 640×480 grid, which is 307200 entries.
        if (mask.length != 307200) {
            throw new IllegalArgumentException("轮廓尺寸不符");
        }
        // Collect mask pixels that touch the image border or a pixel outside the mask.
        float[] points = new float[mask.length * 2];
        // Counts floats, not points: each kept pixel adds an x and a y, so count ends at twice the
        // number of boundary pixels.
        int count = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int index = y * 640 + x;
                if (mask[index]) {
                    // A mask pixel is skipped only when it is off the border and all four
                    // neighbours are in the mask. For example, (10,10) with (9,10), (11,10),
                    // (10,9) and (10,11) all set is interior and skipped, while any set pixel at x
                    // = 0 or y = 479 is always kept.
                    if (x != 0 && y != 0 && x != 639 && y != 479 && mask[index - 1] && mask[index + 1]
                            && mask[index - 640] && mask[index + 640]) {
                        continue;
                    }
                    points[count] = x;
                    points[count + 1] = y;
                    count += 2;
                }
            }
        }
        float[] edge = Arrays.copyOf(points, count);
        for (int i = 0; i < edge.length; i += 2) {
            // Boundary pixels overwrite the fill colour, so the outline is drawn on top of the
            // tinted area.
            pixels[(int) edge[i + 1] * 640 + (int) edge[i]] = 0xff36e6ff;
        }
        // The finished outline bitmap is stored on the overlay view, which also holds the photo
        // and the box edges.
        view.outlineBitmap = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        view.changeListener = onChange;
        // The listener is set first, so the offset applied here can already reach the
        // AlignmentAction.
        view.setOffset(offsetX, offsetY);
        // Clearing the saved values means a later result falls back to the registration offset.
        self.savedX = null;
        self.savedY = null;
        self.savedRoi = null;
        self.previewContainer.addView(self.result, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        self.header.updateStep(3, "拖动青色轮廓，贴住照片里的同一物体。");
        AlignmentTask finishTask = new AlignmentTask(self, sample, 0);
        Button done = CaptureMeasurementUtils.createTextButton(self, "完成");
        // The Done button runs its finishing task through a GuardedClickListener instead of
        // calling it directly.
        done.setOnClickListener(new GuardedClickListener(self, finishTask));
        CaptureMeasurementUtils.styleActionButton(done, 0xff54d5ef, 16, false);
        ViewGroup container = self.resultContainer;
        CalibrationHeader header = self.header;
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, header.dp(56));
        doneLp.topMargin = header.dp(12);
        container.addView(done, doneLp);
        self.hintText.setVisibility(View.GONE);
    }
}
