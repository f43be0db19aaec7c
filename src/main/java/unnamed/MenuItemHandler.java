package unnamed;

import android.app.AlertDialog;
import android.view.MenuItem;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

/**
 * One listener per menu item: kind 0 resets the overlay to the registration's offset, kind 1 closes the
 * screen, and any other kind asks before restoring the device's default alignment.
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
        // Every branch reports the click as consumed, even when busy makes it do nothing.
        boolean consumed;
        switch (kind) {
            case 0:
                QuickAlignmentActivity self0 = activity;
                consumed = true;
                // While busy, every menu action is ignored.
                if (!self0.busy) {
                    AlignmentOverlayView overlay = self0.result;
                    overlay.setOffset(self0.registration.offsetX, self0.registration.offsetY);
                }
                break;
            case 1:
                QuickAlignmentActivity self1 = activity;
                consumed = true;
                if (!self1.busy) {
                    self1.finish();
                }
                break;
            default:
                QuickAlignmentActivity self2 = activity;
                consumed = true;
                if (!self2.busy) {
                    new AlertDialog.Builder(self2)
                        .setMessage("恢复此设备的默认对齐？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("恢复", new DialogClickAction(self2, 1))
                        .show();
                }
                break;
        }
        return consumed;
    }
}
