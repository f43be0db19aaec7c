/*
 * Drives QuickAlignmentActivity through its steps on a capture saved by Screens.saveCapture. It
 * covers opening the capture, selecting an object and dragging the result to an offset that is
 * stored for the camera serial and RGB profile. Where the kernel would supply data, the tests run
 * ApplyAlignmentTask and ApplyOutlineRunnable directly on the main thread with fixed depth, masks
 * and MeasurementResultTest.kernelResult. waitFor alternates main-looper idling with short real
 * sleeps so background work can post its results back.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ApplyAlignmentTask;
import unnamed.ApplyOutlineRunnable;
import unnamed.CaptureHistory;
import unnamed.CaptureMeasurementUtils;
import unnamed.CaptureRecord;
import unnamed.DepthFrame;
import unnamed.DepthRegistrationResult;
import unnamed.DialogClickAction;
import unnamed.FilePair;
import unnamed.MeasurementResult;
import unnamed.VirtualBoxParser;

@RunWith(RobolectricTestRunner.class)
public final class QuickAlignmentTest {
    /**
     * atStepTwo sets this to the most recent capture it saved.
     */
    CaptureRecord capture;

    QuickAlignmentActivity open(String directory) {
        Intent intent = new Intent().putExtra("capture_directory", directory);
        QuickAlignmentActivity activity = Robolectric.buildActivity(QuickAlignmentActivity.class, intent).setup().get();
        // Opening completes only once busy clears, meaning step one has ended in either success or
        // an error.
        waitFor(activity, () -> !activity.busy);
        return activity;
    }

    static void waitFor(Activity activity, java.util.function.BooleanSupplier done) {
        // Each of up to 400 rounds advances the looper 20 ms and sleeps 5 ms for real, for at most
        // about 8 s of looper time and 2 s of wall time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        // If the condition never became true, the test fails here instead of carrying on in a
        // half-finished state.
        assertTrue(done.getAsBoolean());
    }

    /** Step 1 done as the kernel would: the capture loaded and a flat depth preview. */
    QuickAlignmentActivity atStepTwo() throws Exception {
        capture = Screens.saveCapture(org.robolectric.RuntimeEnvironment.getApplication());
        QuickAlignmentActivity activity = open(capture.file.getAbsolutePath());
        CaptureHistory record = CaptureMeasurementUtils.loadCaptureHistory(
                new FilePair(activity.getExternalFilesDir("measurements"), capture.file));
        // Index 2 is the middle of the five saved frames.
        DepthFrame reference = (DepthFrame) record.frames.get(2);
        Bitmap photo = CaptureMeasurementUtils.decodeRgbBitmap(reference.rgbJpeg, false);
        // One depth value of 1000 mm is stored per pixel of the 640 x 480 frame.
        double[] depth = new double[640 * 480];
        Arrays.fill(depth, 1000.0);
        new ApplyAlignmentTask(activity, photo, record, Screens.SERIAL, true, reference,
                DepthRegistrationResult.forSerial(Screens.SERIAL, true), depth,
                CaptureMeasurementUtils.depthToColors(depth)).run();
        // Views get no size without a real layout pass, and Screens.drag maps touches through the
        // view's width and height, so both are laid out at frame size by hand.
        activity.previewContainer.layout(0, 0, 640, 480);
        activity.cropView.layout(0, 0, 640, 480);
        return activity;
    }

    @Test
    public void stepOneWithoutTheKernelOffersTheWayBack() throws Exception {
        CaptureRecord saved = Screens.saveCapture(org.robolectric.RuntimeEnvironment.getApplication());
        QuickAlignmentActivity activity = open(saved.file.getAbsolutePath());
        // Without the kernel, step one ends in an error whose text starts with the
        // cannot-enter-alignment prefix.
        assertTrue(activity.statusText.getText().toString().startsWith("无法进入对齐："));
        Button back = (Button) activity.resultContainer.getChildAt(0);
        assertEquals("返回拍摄", back.getText().toString());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureOutsideTheAppIsRefused() {
        // This directory is not under the app's measurements folder, so the capture is refused
        // before anything is loaded.
        QuickAlignmentActivity activity = open("/tmp/20260101/0123456789abcdef0123456789abcdef");
        assertEquals("无法进入对齐：照片记录不在本应用保存目录中", activity.statusText.getText().toString());
    }

    @Test
    public void selectedOutlineDraggedAndSavedIsTheNewAlignment() throws Exception {
        QuickAlignmentActivity activity = atStepTwo();
        assertEquals("2 / 3  选物体", activity.header.titleView.getText().toString());
        Screens.drag(activity.cropView, 200, 120, 440, 380);
        waitFor(activity, () -> !activity.busy);
        // With no kernel, the drag yields the no-virtual-box message but still records the region
        // in frame pixels.
        assertEquals("没有可用虚拟框，请重新框选，或返回拍摄", activity.statusText.getText().toString());
        assertEquals(200, activity.roi.left);

        List<DepthFrame> frames = Screens.frames();
        org.json.JSONObject kernel = MeasurementResultTest.kernelResult("accepted");
        MeasurementResult sample = MeasurementResult.fromJson(kernel.toString(), frames, activity.roi);
        boolean[] mask = new boolean[640 * 480];
        // The mask marks the rectangle x 240 to 399, y 150 to 329 as the object outline.
        for (int y = 150; y < 330; y++) Arrays.fill(mask, y * 640 + 240, y * 640 + 400, true);
        // Passing the activity's current requestId makes the runnable apply the outline and move
        // to step three.
        new ApplyOutlineRunnable(activity, activity.requestId, mask, VirtualBoxParser.parse(kernel), sample).run();
        // The crop view is released once step three begins.
        assertNull(activity.cropView);
        assertEquals("3 / 3  对齐", activity.header.titleView.getText().toString());
        activity.result.layout(0, 0, 640, 480);
        // Dragging from (320, 240) to (332, 235) moves the result by +12 and -5 frame pixels.
        Screens.drag(activity.result, 320, 240, 332, 235);
        assertEquals(12, Math.round(activity.result.offsetX));
        assertEquals(-5, Math.round(activity.result.offsetY));

        Button done = (Button) activity.resultContainer.getChildAt(0);
        done.performClick();
        // Done opens a confirmation dialog, and the offset is saved only after its positive button
        // is pressed.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DepthRegistrationResult stored = CaptureMeasurementUtils.loadQuickAlignment(activity, Screens.SERIAL, true,
                false, MeasurementActivity.RGB_PROFILE);
        assertEquals(12, stored.offsetX);
        assertEquals(-5, stored.offsetY);
        // The stored provenance marks this offset as a user-confirmed translation and not as a
        // metric calibration.
        assertEquals("user_confirmed_translation_v1_not_metric_calibration", stored.provenance);

        QuickAlignmentActivity again = atStepTwo();
        // After this action with argument 1, the stored offset reads back as 0.
        new DialogClickAction(again, 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitFor(again, again::isFinishing);
        assertEquals(0, CaptureMeasurementUtils.loadQuickAlignment(again, Screens.SERIAL, true, false,
                MeasurementActivity.RGB_PROFILE).offsetX);
    }

    @Test
    public void offsetOutOfRangeIsNotSavedAndSaveCanBeRetried() throws Exception {
        QuickAlignmentActivity activity = atStepTwo();
        // The region is selected directly instead of by dragging.
        activity.onRoiSelected(new unnamed.FrameRect(200, 120, 440, 380));
        waitFor(activity, () -> !activity.busy);
        org.json.JSONObject kernel = MeasurementResultTest.kernelResult("accepted");
        // An all-false mask is enough to reach step three.
        new ApplyOutlineRunnable(activity, activity.requestId, new boolean[640 * 480], VirtualBoxParser.parse(kernel),
                MeasurementResult.fromJson(kernel.toString(), Screens.frames(), activity.roi)).run();
        // An offset of 400 frame pixels is outside the accepted range, so saving is refused, the
        // status explains why, and the result stays enabled for another try.
        activity.result.offsetX = 400;
        ((Button) activity.resultContainer.getChildAt(0)).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(activity, () -> !activity.busy);
        assertEquals("移动超出范围，请重新选择物体", activity.statusText.getText().toString());
        assertTrue(activity.result.isEnabled());
        assertNotNull(activity.result);
    }
}
