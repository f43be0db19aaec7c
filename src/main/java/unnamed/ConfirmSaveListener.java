package unnamed;

import android.content.DialogInterface;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * On confirm, marks the activity busy and disables the result before queueing the save, so the
 * menu and guarded buttons ignore input meanwhile.
 */
public final class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final QuickAlignmentActivity activity;
    public final int x;
    public final int y;
    public final int pairIndex;

    public ConfirmSaveListener(QuickAlignmentActivity quickAlignmentActivity, int i, int i2, int i3) {
        this.activity = quickAlignmentActivity;
        this.x = i;
        this.y = i2;
        this.pairIndex = i3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.busy = true;
        this.activity.result.setEnabled(false);
        this.activity.executor.execute(new SaveAlignmentRunnable(this.activity, this.x, this.y, this.pairIndex));
    }
}
