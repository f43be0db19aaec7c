/*
 * Runs one of several quick-alignment screen actions, chosen by the action code given at
 * construction, so one Runnable type serves as background job, UI-thread callback and click
 * handler. Code 0 deletes the saved alignment for the current device context and then posts code
 * 3, or posts a failure task if that fails. Codes 3 and 5 close the screen with RESULT_OK unless
 * it is destroyed. Code 4 steps back from adjustment, and any code not listed opens the overflow
 * menu.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.io.IOException;

public final class AlignmentAction implements Runnable {
    public final int action;
    public final QuickAlignmentActivity activity;

    public AlignmentAction(QuickAlignmentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                try {
                    // The key is built from the same four device-context fields as a saved
                    // alignment, so only the entry for this serial and colour setup is removed;
                    // commit() is synchronous, and a false return is turned into an IOException so
                    // the catch below reports it.
                    if (!activity.getSharedPreferences("quick_alignment_v1", Context.MODE_PRIVATE).edit().remove(CaptureMeasurementUtils.buildContextKey(activity.deviceSerial, activity.hardwareD2cEnabled, activity.rgbSourceMirrored, activity.rgbOrientationProfile)).commit()) {
                        throw new IOException("未能恢复默认对齐");
                    }
                    // Finishing is posted through runOnUiThread because the activity's UI may only
                    // be changed on the UI thread; if this already runs there, the task runs at
                    // once.
                    activity.runOnUiThread(new AlignmentAction(activity, 3));
                } catch (Exception e) {
                    activity.runOnUiThread(new AlignmentFailureTask(1, activity, e));
                }
                return;
            case 1:
                activity.hintText.setVisibility(View.GONE);
                return;
            case 2:
                activity.finish();
                return;
            case 3:
                // The destroyed check keeps a late callback from setting a result on a screen that
                // is already torn down.
                if (!activity.destroyed) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    return;
                }
                return;
            case 4:
                if (activity.busy) {
                    Toast.makeText(activity, "请稍候", Toast.LENGTH_SHORT).show();
                } else if (activity.result != null) {
                    activity.roi = null;
                    activity.showCaptureView();
                } else {
                    activity.finish();
                }
                return;
            case 5:
                if (!activity.destroyed) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    return;
                }
                return;
            default:
                if (!activity.busy) {
                    PopupMenu menu = new PopupMenu(activity, activity.header.actionView);
                    // The reset item appears only once there is a result to reset, while the other
                    // two items are always offered; each MenuItemHandler index 0, 1 or 2 selects
                    // its item's action.
                    if (activity.result != null) {
                        menu.getMenu().add("复位拖动").setOnMenuItemClickListener(new MenuItemHandler(activity, 0));
                    }
                    menu.getMenu().add("重新拍摄").setOnMenuItemClickListener(new MenuItemHandler(activity, 1));
                    menu.getMenu().add("恢复默认对齐").setOnMenuItemClickListener(new MenuItemHandler(activity, 2));
                    menu.show();
                    return;
                }
                return;
        }
    }
}
