/*
 * Click listener that runs its action only while the quick-alignment screen is not busy, so taps
 * made while busy are dropped rather than queued.
 */
package unnamed;

import android.view.View;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

public final class GuardedClickListener implements View.OnClickListener {
    public final QuickAlignmentActivity activity;
    public final Runnable action;

    public GuardedClickListener(QuickAlignmentActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (!this.activity.busy) {
            this.action.run();
        }
    }
}
