package unnamed;

import android.view.View;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * Runs the action only while the activity is not busy, so clicks during a save are ignored.
 */
public final class GuardedClickListener implements View.OnClickListener {
    public final QuickAlignmentActivity activity;
    public final Runnable action;

    public GuardedClickListener(QuickAlignmentActivity quickAlignmentActivity, Runnable runnable) {
        this.activity = quickAlignmentActivity;
        this.action = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (!this.activity.busy) {
            this.action.run();
        }
    }
}
