/*
 * Holds an activity and an action type that tell a selection view whom to notify.
 */
package unnamed;

import android.app.Activity;

public final class ActivityTarget {
    public final int actionType;
    public final Activity activity;

    public ActivityTarget(Activity activity, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }
}
