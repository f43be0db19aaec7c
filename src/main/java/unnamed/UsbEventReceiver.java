/*
 * Handles USB attach, detach and permission broadcasts for two product ids under one vendor id,
 * and drives the measurement activity's reconnect logic. An attach either recovers the camera or
 * schedules a reconnect. A detach clears capture state and frame buffers, advances the activity's
 * generation counter, posts a UI task and may schedule a retry. A permission reply either
 * continues device discovery or reports the denial. The receiver reads and writes the activity's
 * fields directly, locking only for the frame buffers and the generation counter.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.garnonex.astra.dramedex.MeasurementActivity;

public final class UsbEventReceiver extends BroadcastReceiver {
    public final MeasurementActivity activity;

    public UsbEventReceiver(MeasurementActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // From TIRAMISU on, the device extra is read through UsbCompat, and earlier versions
            // use the untyped getParcelableExtra; a missing device ends handling.
            UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? UsbCompat.getUsbDevice(intent)
                    : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            int vendor = device.getVendorId();
            int product = device.getProductId();
            // Astra depth sensor (product 1027) and RGB camera (product 1281)
            boolean depth = vendor == 11205
                    && product == 1027;
            boolean color = vendor == 11205
                    && product == 1281;
            // Other devices are ignored, as is an attach after the activity is destroyed or while
            // its generation is unusable.
            if (!depth && !color) return;
            if (!activity.generation.isUsable()) return;
            if (activity.destroyed) return;
            Log.i("AstraMeasurement", "USB attached: " + MeasurementActivity.describeUsbDevice(device));
            // With only the depth preview running and streams active, the camera is recovered in
            // place. Otherwise a reconnect is scheduled only if measurement is not yet ready.
            if (activity.depthPreviewOnly && activity.streamsActive) {
                activity.recoverCamera("检测到相机接口接入，重新检查彩色画面", null);
            } else if (!activity.measurementReady) {
                activity.retryCount = 0;
                activity.scheduleReconnect("检测到 Astra USB 重新接入");
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? UsbCompat.getUsbDevice(intent)
                    : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            int vendor = device.getVendorId();
            int product = device.getProductId();
            // Detach handling, unlike attach, does not check the generation or the destroyed flag.
            if (vendor != 11205
                    || (product != 1027
                    && product != 1281)) {
                return;
            }
            Log.w("AstraMeasurement", "USB detached: " + MeasurementActivity.describeUsbDevice(device));
            activity.pendingDeviceName = null;
            Log.w("AstraMeasurement", "Astra USB device detached");
            // The capture, readiness and result flags drop together and the stability tracker
            // restarts, so the next connection starts from a clean state.
            activity.capturing = false;
            activity.measurementReady = false;
            activity.resultsReady = false;
            activity.stabilityTracker.reset();
            synchronized (activity.frameLock) {
                activity.frames.clear();
                activity.windowStartNanos = 0L;
                activity.collectedCount = 0;
                activity.totalCollected = 0;
            }
            activity.disconnectReason = "Android 检测到 Astra USB 断开";
            activity.reconnectPending = true;
            // invalidate work started under the previous device generation
            synchronized (activity.generation) {
                // The increment is done under the generation object's own monitor, so code
                // synchronised on it sees a single step.
                activity.generation.generation += 1L;
            }
            activity.streamsActive = false;
            activity.runOnUiThread(new UiTask(activity, 5));
            // If no open is in progress, the pending flag is cleared and a retry is scheduled at
            // once. If an open is in progress but neither session exists, the guard is released
            // before retrying. If a session exists, reconnectPending stays true and no retry is
            // scheduled here.
            if (!activity.openingGuard.get()) {
                activity.reconnectPending = false;
                activity.scheduleRetry(activity.disconnectReason);
                return;
            }
            if (activity.depthSession == null && activity.colorSession == null) {
                activity.openingGuard.set(false);
                activity.reconnectPending = false;
                activity.scheduleRetry(activity.disconnectReason);
            }
        } else if ("com.example.measurement.pro.customer.MEASUREMENT_USB_PERMISSION".equals(action)) {
            UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? UsbCompat.getUsbDevice(intent)
                    : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // Only a reply for the device name being awaited is accepted. A destroyed activity, a
            // null device or another name is logged as stale and ignored, and a null pending name
            // never matches.
            if (activity.destroyed || device == null
                    || !device.getDeviceName().equals(activity.pendingDeviceName)) {
                Log.w("AstraMeasurement", "Ignoring stale USB permission callback");
                return;
            }
            // The pending name is cleared first, so a repeated broadcast for the same device is
            // ignored. An unusable generation only releases the opening guard.
            activity.pendingDeviceName = null;
            if (!activity.generation.isUsable()) {
                activity.openingGuard.set(false);
                return;
            }
            if (granted) {
                // On grant, discovery runs again through findAndRequestUsb.
                activity.findAndRequestUsb();
            } else {
                activity.openingGuard.set(false);
                boolean color = device.getVendorId() == 11205
                        && device.getProductId() == 1281;
                String label = color ? "RGB" : "深度";
                // On denial, the opening guard is released. If the device has already left the USB
                // device list, a retry is scheduled instead of showing an error. Otherwise the
                // error is shown and a deferred action with id 0 wrapping this receiver is posted
                // to the UI thread.
                if (!activity.usbManager.getDeviceList().containsKey(device.getDeviceName())) {
                    activity.scheduleRetry("请求 " + label + " USB 权限时设备已断开");
                    return;
                }
                activity.showError("没有获得 Astra " + label + " USB 权限");
                activity.runOnUiThread(new DeferredAction(0, this));
            }
        }
    }

}
