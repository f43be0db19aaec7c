/*
 * Handles the save button of the confirm dialog: it marks the screen busy, disables the result
 * view and queues the save of the chosen offset and reference distance on the activity's executor.
 */
package unnamed;

import android.content.DialogInterface;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

public final class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final QuickAlignmentActivity activity;
    public final int x;
    public final int y;
    public final int referenceDistanceMm;

    public ConfirmSaveListener(QuickAlignmentActivity activity, int x, int y, int referenceDistanceMm) {
        this.activity = activity;
        this.x = x;
        this.y = y;
        this.referenceDistanceMm = referenceDistanceMm;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // busy is set before the save is queued, so guarded clicks and the back action ignore
        // input while the save runs.
        this.activity.busy = true;
        this.activity.result.setEnabled(false);
        this.activity.executor.execute(new SaveAlignmentRunnable(this.activity, this.x, this.y, this.referenceDistanceMm));
    }
}
