package unnamed;

import android.content.DialogInterface;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/** Kind 1 confirms restoring the default alignment: the screen turns busy and AlignmentAction 0 runs on the executor. */
public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final QuickAlignmentActivity activity;
    public final int kind;

    public DialogClickAction(QuickAlignmentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            activity.busy = true;
            activity.executor.execute(new AlignmentAction(activity, 0));
        }
    }
}
