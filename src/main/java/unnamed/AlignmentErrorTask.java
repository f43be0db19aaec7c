/*
 * Shows an alignment request's error message on the activity, but only while the activity is not
 * destroyed and the failed request is still the activity's current one.
 */
package unnamed;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

public final class AlignmentErrorTask implements Runnable {
    public final QuickAlignmentActivity activity;
    public final int requestId;
    public final Exception error;

    public AlignmentErrorTask(int requestId, QuickAlignmentActivity activity, Exception error) {
        this.activity = activity;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public final void run() {
        // A mismatched id means a newer request has replaced this one, so its stale error is
        // dropped.
        if (!activity.destroyed && activity.requestId == requestId) {
            activity.showStatus(error.getMessage());
        }
    }
}
