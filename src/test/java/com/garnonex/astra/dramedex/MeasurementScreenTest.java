/*
 * Exercises the measurement screen against the camera set up by AppStart: live preview and
 * readiness, capture and its saved files, USB attach, detach and permission broadcasts,
 * status-line mapping, capture timeout and save failure, and measuring by dragging on the frozen
 * snapshot. Most tests launch through Screens, then poll with AppStart.runUntil or idle the main
 * looper so that posted work runs before the assertions. The screen's own fields, such as
 * measurementReady, retryCount, pendingDeviceName and generation, are read directly to follow its
 * state.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.CaptureMeasurementUtils;
import unnamed.CaptureRecord;
import unnamed.StatusTextUpdater;
import unnamed.UsbEventReceiver;

@RunWith(RobolectricTestRunner.class)
public final class MeasurementScreenTest {
    @After
    public void tearDown() {
        Screens.destroy();
    }

    @Test
    public void captureSavesFivePairsAndShowsTheSnapshot() throws Exception {
        MeasurementActivity activity = Screens.captured();
        // The result of runUntil is not asserted here; the status assertion below fails if the
        // wait ran out.
        AppStart.runUntil(() -> "照片已保存，请框住物体".contentEquals(activity.statusText.getText()), 2000);
        CaptureRecord record = activity.latestSnapshot;
        // The label must be exactly 32 lowercase hex characters.
        assertTrue(record.label.matches("[0-9a-f]{32}"));
        File directory = record.file;
        String[] names = directory.list();
        // The listing is sorted so the comparison does not depend on file-system order: one
        // manifest plus five depth and five RGB files.
        Arrays.sort(names);
        assertEquals("[capture_manifest.json, depth_0.bin, depth_1.bin, depth_2.bin, depth_3.bin, depth_4.bin, "
                + "rgb_0.jpg, rgb_1.jpg, rgb_2.jpg, rgb_3.jpg, rgb_4.jpg]", Arrays.toString(names));
        // Restoring from the directory path must give back the same label, so the manifest
        // round-trips.
        assertEquals(record.label, CaptureMeasurementUtils.restoreCaptureRecord(activity, directory.getAbsolutePath()).label);
        assertEquals(5, activity.currentFrames.size());
        assertEquals("照片已保存，请框住物体", activity.statusText.getText().toString());
        assertEquals("返回预览", activity.captureButton.getText().toString());

        // After a capture the same button returns to preview, which unfreezes the view, restores a
        // live frame and clears the snapshot.
        activity.captureButton.performClick();
        assertTrue(AppStart.runUntil(() -> !activity.previewView.frozen && activity.previewView.frame != null
                && activity.latestSnapshot == null, 3000));
        assertEquals("开始拍摄", activity.captureButton.getText().toString());
    }

    @Test
    public void connectedCameraShowsLivePreviewAndReadyStatus() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        AppStart.runUntil(() -> "对准物体，点击拍摄".contentEquals(activity.statusText.getText()), 2000);
        assertEquals("对准物体，点击拍摄", activity.statusText.getText().toString());
        assertEquals(640, activity.previewView.frame.getWidth());
        assertTrue(activity.captureButton.isEnabled());
        assertEquals(Screens.SERIAL, activity.sessionInfo.summary());
        // A session counts as ready one 33 ms frame interval after its last frame but not 3 s
        // beyond that, so isReady judges freshness against lastFrameTimeNanos at the time it is
        // given.
        long rgbNext = activity.colorSession.lastFrameTimeNanos + 33_000_000L;
        long depthNext = activity.depthSession.lastFrameTimeNanos + 33_000_000L;
        assertTrue(activity.colorSession.isReady(rgbNext) && activity.depthSession.isReady(depthNext));
        assertFalse(activity.colorSession.isReady(rgbNext + 3_000_000_000L));
        assertFalse(activity.depthSession.isReady(depthNext + 3_000_000_000L));
    }

    @Test
    public void withoutCameraItWaitsRetriesAndConnectsOnAttach() throws Exception {
        AppStart.syncClock();
        MeasurementActivity activity = Screens.launch();
        // Reaching two retries shows the screen keeps polling while no camera is present.
        assertTrue(AppStart.runUntil(() -> activity.retryCount >= 2, 5000));
        assertEquals("请把相机连接到手机", activity.statusText.getText().toString());
        assertFalse(activity.captureButton.isEnabled());

        AppStart.attachCamera(Screens.SERIAL);
        // This device name is the one these tests treat as the depth camera; 001/003 is the colour
        // camera.
        UsbDevice depth = activity.usbManager.getDeviceList().get("/dev/bus/usb/001/002");
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, depth)
                .setPackage(activity.getPackageName()));
        assertTrue(AppStart.runUntil(() -> activity.measurementReady, 10000));
    }

    @Test
    public void captureFromTheAlignmentPageOpensQuickAlignment() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        ((android.view.ViewGroup) activity.captureButton.getParent()).getChildAt(2).performClick();
        activity.captureButton.performClick();
        assertTrue(AppStart.runUntil(() -> activity.latestSnapshot != null, 6000));
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // QuickAlignmentActivity reads the capture_directory extra, the same extra
        // QuickAlignmentTest.open supplies.
        assertEquals(731, opened.requestCode);
        assertEquals(QuickAlignmentActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(activity.latestSnapshot.file.getAbsolutePath(), opened.intent.getStringExtra("capture_directory"));

        // An alignment of 7, -3 is stored for the same serial and RGB profile; the OK result for
        // the same request code must then load it into registration.
        CaptureMeasurementUtils.saveQuickAlignment(activity, Screens.SERIAL, true, false, MeasurementActivity.RGB_PROFILE,
                7, -3, activity.latestSnapshot.label, "sha", new int[] {1, 2, 3, 4}, 1000);
        activity.onActivityResult(731, android.app.Activity.RESULT_OK, null);
        assertEquals(7, activity.registration.offsetX);
        assertEquals(-3, activity.registration.offsetY);
    }

    @Test
    public void detachingTheCameraShowsTheDisconnect() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice depth = usb.getDeviceList().get("/dev/bus/usb/001/002");
        shadowOf(usb).removeUsbDevice(depth);
        // A detach must raise the generation by exactly one.
        long before = activity.generation.generation;
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, depth)
                .setPackage(activity.getPackageName()));
        // Idling runs the broadcast handling queued on the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.measurementReady);
        assertEquals(before + 1, activity.generation.generation);
        // The status first shows the connecting message, then falls back to asking for the camera
        // because the depth device is gone.
        assertEquals("正在连接相机…", activity.statusText.getText().toString());
        assertTrue(AppStart.runUntil(() -> "请把相机连接到手机".contentEquals(activity.statusText.getText()), 5000));
    }

    @Test
    public void usbPermissionIsAskedAndTheGrantOpensTheCamera() throws Exception {
        AppStart.attachCamera(Screens.SERIAL);
        UsbManager usb = (UsbManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Every device is registered without permission, so launching must request it and record
        // pendingDeviceName.
        for (UsbDevice device : usb.getDeviceList().values()) shadowOf(usb).addOrUpdateUsbDevice(device, false);
        MeasurementActivity activity = Screens.launch();
        assertTrue(AppStart.runUntil(() -> activity.pendingDeviceName != null, 3000));
        assertEquals("弹出提示时，请点“允许”", activity.statusText.getText().toString());
        UsbDevice asked = usb.getDeviceList().get(activity.pendingDeviceName);
        // Permission is granted in the USB manager before the grant broadcast arrives, so the
        // device can be opened once the broadcast is handled.
        for (UsbDevice device : usb.getDeviceList().values()) shadowOf(usb).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(MeasurementActivity.USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, asked)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).setPackage(activity.getPackageName()));
        assertTrue(AppStart.runUntil(() -> activity.measurementReady, 10000));
    }

    @Test
    public void usbEventsOutsideTheCameraOrStaleAreIgnored() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        UsbEventReceiver receiver = activity.usbReceiver;
        long generation = activity.generation.generation;
        // A keyboard on another bus is not part of the camera, so the screen stays ready and the
        // generation is unchanged.
        receiver.onReceive(activity, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, AppStart.device("/dev/bus/usb/002/009", 1, "Keyboard", "k")));
        assertTrue(activity.measurementReady);
        assertEquals(generation, activity.generation.generation);
        // The grant names a different device than the pending one, so it is ignored and the
        // pending name stays as it was.
        activity.pendingDeviceName = "/dev/bus/usb/001/003";
        receiver.onReceive(activity, new Intent(MeasurementActivity.USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, AppStart.device("/dev/bus/usb/001/002", 1027, "Astra Pro", "s"))
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("/dev/bus/usb/001/003", activity.pendingDeviceName);
    }

    @Test
    public void refusedUsbPermissionAsksAgainOrRetriesWhenUnplugged() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        UsbDevice color = activity.usbManager.getDeviceList().get("/dev/bus/usb/001/003");
        Intent refused = new Intent(MeasurementActivity.USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, color)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // pendingDeviceName must match the refused device, otherwise the receiver ignores the
        // broadcast, as the stale-event test shows.
        activity.pendingDeviceName = color.getDeviceName();
        // While the colour device is still attached, a refusal asks again and turns the button
        // into a reconnect button.
        activity.usbReceiver.onReceive(activity, refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("弹出提示时，请点“允许”", activity.statusText.getText().toString());
        assertEquals("重新连接相机", activity.captureButton.getText().toString());

        int retries = activity.retryCount;
        // Once the device is unplugged, the same refusal counts one more retry instead.
        shadowOf(activity.usbManager).removeUsbDevice(color);
        activity.pendingDeviceName = color.getDeviceName();
        activity.usbReceiver.onReceive(activity, refused);
        assertEquals(retries + 1, activity.retryCount);
    }

    @Test
    public void statusLineMapsMessagesInOrder() throws Exception {
        AppStart.syncClock();
        MeasurementActivity activity = Screens.launch();
        // Each row holds the raw message, the error flag, the expected shown text and the expected
        // text colour as a packed ARGB int.
        String[][] cases = {
            {"快照就绪 · 等待框选", "false", "照片已保存，请框住物体", "-13544598"},
            {"未找到 Astra 深度相机", "true", "请把相机连接到手机", "-13544598"},
            {"第 3 帧 RGB 无法解码", "true", "照片没打开，请再拍一次", "-4104632"},
            {"相机就绪 · RGB 与深度已连接", "false", "对准物体，点击拍摄", "-13544598"},
            {"Android 检测到 Astra USB 断开", "true", "正在连接相机…", "-4104632"},
        };
        for (String[] item : cases) {
            new StatusTextUpdater(activity, item[0], Boolean.parseBoolean(item[1]), 1).run();
            // The raw message serves as the assertion label, so a failure names its row.
            assertEquals(item[0], item[2], activity.statusText.getText().toString());
            assertEquals(item[0], Integer.parseInt(item[3]), activity.statusText.getCurrentTextColor());
        }
        // With 0 as the last argument the message is shown unchanged instead of being mapped.
        new StatusTextUpdater(activity, "原样显示", true, 0).run();
        assertEquals("原样显示", activity.statusText.getText().toString());
    }

    @Test
    public void captureNotFinishedIn62SecondsIsAborted() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        activity.captureButton.performClick();
        // Closing the colour session stops frames, so the capture cannot complete; advancing the
        // looper 6.3 s then passes the capture timeout.
        activity.colorSession.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300));
        assertFalse(activity.capturing);
        assertEquals("拍摄超时，请保持相机稳定后重新拍摄。", activity.statusText.getText().toString());
        assertEquals("开始拍摄", activity.captureButton.getText().toString());
        assertEquals(null, activity.latestSnapshot);
    }

    @Test
    public void captureThatCannotBeSavedReturnsToPreview() throws Exception {
        MeasurementActivity activity = Screens.launchReady();
        // A plain file named measurements occupies the path of the measurements directory, so
        // saving the capture fails.
        assertTrue(new File(activity.getExternalFilesDir(null), "measurements").createNewFile());
        activity.captureButton.performClick();
        assertTrue(AppStart.runUntil(() -> "本次照片未能保存，请检查存储空间后重新拍摄。".contentEquals(activity.statusText.getText()), 6000));
        assertEquals(null, activity.latestSnapshot);
        assertFalse(activity.processing);
        assertEquals("开始拍摄", activity.captureButton.getText().toString());
    }

    @Test
    public void dragOnSnapshotMeasuresSavesAndShowsTheRun() throws Exception {
        MeasurementActivity activity = Screens.captured();
        // Dragging on the frozen snapshot selects the region in frame pixels, and calculating is
        // already set when the drag returns.
        Screens.drag(activity.previewView, 200, 120, 440, 380);
        assertTrue(activity.calculating);
        assertTrue(AppStart.runUntil(() -> !activity.calculating, 8000));
        File run = new File(activity.latestSnapshot.file, "run_0001");
        assertTrue(new File(run, "result.json").isFile());
        assertTrue(new File(run, "run_manifest.json").isFile());
        String shown = activity.resultText.getText().toString();
        // The kernel fails in this environment, yet the run directory and both JSON files are
        // written, and the text begins with the saved-record line followed by the failure line.
        assertTrue(shown, shown.startsWith("记录已保存，请重新框选\nWindows V6 C++ 同源内核执行失败"));
        assertTrue(activity.captureButton.isEnabled() && activity.reselectButton.isEnabled());

        activity.reselectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.previewView.selecting);
        assertEquals("请在照片上重新框选物体。", activity.resultText.getText().toString());

        // A 10 x 10 frame-pixel box is refused with a toast, and no calculation starts.
        Screens.drag(activity.previewView, 300, 200, 310, 210);
        assertEquals("框太小，请框大一点。", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.calculating);
    }
}
