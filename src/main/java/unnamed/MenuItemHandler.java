/*
 * Handles the alignment screen's menu items according to kind. Every kind returns true, so the
 * click always counts as handled, even when the activity is busy and nothing happens. The restore
 * choice only opens a confirmation dialog; the restore itself runs from a DialogClickAction with
 * kind 1 when the positive button is pressed, and Cancel has no listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.MenuItem;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * One listener per menu item: kind 0 resets the overlay to the registration's offset, kind 1
 * closes the screen, and any other kind asks before restoring the device's default alignment.
 */
public final class MenuItemHandler implements MenuItem.OnMenuItemClickListener {
    public final int kind;
    public final QuickAlignmentActivity activity;

    public MenuItemHandler(QuickAlignmentActivity activity,
                           int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        boolean consumed;
        switch (kind) {
            case 0:
                consumed = true;
                if (!activity.busy) {
                    // Moves the current overlay back to the offset stored in the activity's
                    // registration.
                    activity.result.setOffset(activity.registration.offsetX, activity.registration.offsetY);
                }
                break;
            case 1:
                consumed = true;
                if (!activity.busy) {
                    activity.finish();
                }
                break;
            default:
                consumed = true;
                if (!activity.busy) {
                    // The dialog is built on the activity itself, so it is tied to that screen's
                    // window.
                    new AlertDialog.Builder(activity)
                        .setMessage("恢复此设备的默认对齐？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("恢复", new DialogClickAction(activity, 1))
                        .show();
                }
                break;
        }
        return consumed;
    }
}
