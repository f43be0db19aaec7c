package unnamed;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * Saves the alignment offsets with the selected region and capture info, then reports on the UI
 * thread: AlignmentAction kind 5 on success, AlignmentFailureTask kind 2 on any exception.
 */
public final class SaveAlignmentRunnable implements Runnable {
    public final QuickAlignmentActivity activity;
    public final int offsetX;
    public final int offsetY;
    public final int generation;

    public SaveAlignmentRunnable(QuickAlignmentActivity activity,
                 int offsetX,
                 int offsetY,
                 int generation) {
        this.activity = activity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // The region is passed as left, top, right, bottom, in that order.
        int[] rect = new int[4];
        QuickAlignmentActivity self = activity;
        int offsetX = this.offsetX;
        int offsetY = this.offsetY;
        int generation = this.generation;
        try {
            String captureDirectory = self.captureDirectory;
            boolean paused = self.paused;
            boolean ready = self.ready;
            String pendingName = self.pendingName;
            // A failure reading any field or saving is caught below and reported to the UI thread
            // instead of escaping this runnable.
            String captureId = self.session.config.getString("capture_id");
            String captureName = self.session.name;
            FrameRect roi = self.roi;
            rect[0] = roi.left;
            rect[1] = roi.top;
            rect[2] = roi.right;
            rect[3] = roi.bottom;
            CaptureMeasurementUtils.saveQuickAlignment(self, captureDirectory,
                    paused, ready, pendingName,
                    offsetX, offsetY, captureId,
                    captureName, rect,
                    generation);
            self.runOnUiThread(new AlignmentAction(self, 5));
        } catch (Exception e) {
            self.runOnUiThread(new AlignmentFailureTask(2, self, e));
        }
    }
}
