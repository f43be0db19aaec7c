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
        QuickAlignmentActivity act = this.activity;
        int currentRequestId = this.requestId;
        Throwable throwable = this.error;
        // Ignores errors that arrive after the activity is destroyed or after a newer request has
        // replaced this one.
        if (!act.destroyed && act.requestId == currentRequestId) {
            act.showStatus(throwable.getMessage());
        }
    }
}
