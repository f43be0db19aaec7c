/*
 * Reports an alignment failure on the UI thread, and the mode chooses how much of the screen to
 * restore; every branch does nothing once the activity is destroyed.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

public final class AlignmentFailureTask implements Runnable {
    public final int mode;
    public final QuickAlignmentActivity activity;
    public final Exception error;

    public AlignmentFailureTask(int mode, QuickAlignmentActivity activity, Exception error) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!activity.destroyed) {
                    // Mode 0 is the failure to load a record: besides the message, it adds a
                    // button that runs AlignmentAction code 2 to finish the screen, and the button
                    // is wrapped so it is ignored while busy.
                    activity.showStatus("无法进入对齐：" + error.getMessage());
                    ViewGroup container = activity.resultContainer;
                    AlignmentAction runnable = new AlignmentAction(activity, 2);
                    View back = CaptureMeasurementUtils.createTextButton(activity, "返回拍摄");
                    back.setOnClickListener(new GuardedClickListener(activity, runnable));
                    container.addView(back);
                }
                break;
            case 1:
                if (!activity.destroyed) {
                    activity.showStatus(this.error.getMessage());
                }
                break;
            default:
                if (!activity.destroyed) {
                    activity.showStatus(this.error.getMessage());
                    // Modes other than 0 and 1 also re-enable the result view, which
                    // ConfirmSaveListener disables before a save.
                    activity.result.setEnabled(true);
                }
                break;
        }
    }
}
