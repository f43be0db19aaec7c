/*
 * Shared helpers for the screen tests. They keep one ActivityController so destroy can tear the
 * screen down after each test, launch the measurement screen with or without a camera attached,
 * and build the fixed five-frame capture that other tests parse and save. drag converts
 * frame-pixel coordinates into view coordinates through FitRect, so touches land where a 640x480
 * frame is drawn inside the view.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.CaptureMeasurementUtils;
import unnamed.CaptureRecord;
import unnamed.DepthFrame;
import unnamed.DepthRegistrationResult;
import unnamed.FitRect;

/** Shared steps of the screen tests: a measurement screen on the stand-in camera, a capture, a drag. */
final class Screens {
    /**
     * Only one screen is held at a time; launch overwrites it and destroy clears it.
     */
    static ActivityController<MeasurementActivity> controller;

    static MeasurementActivity launch() {
        controller = Robolectric.buildActivity(MeasurementActivity.class).setup();
        return controller.get();
    }

    static MeasurementActivity launchReady() throws InterruptedException {
        // The literal equals SERIAL.
        AppStart.attachCamera("17010511041");
        MeasurementActivity activity = launch();
        // The test waits up to 15 s for both the ready flag and the first preview frame.
        assertTrue("camera ready", AppStart.runUntil(() -> activity.measurementReady && activity.previewView.frame != null, 15000));
        return activity;
    }

    /** Presses capture and waits for the snapshot of the saved capture. */
    static MeasurementActivity captured() throws InterruptedException {
        MeasurementActivity activity = launchReady();
        activity.captureButton.performClick();
        assertTrue("snapshot", AppStart.runUntil(() -> activity.latestSnapshot != null, 6000));
        return activity;
    }

    static void destroy() {
        // The controller steps the activity through pause, stop and destroy in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Drags from one frame pixel to another on a view that shows a 640x480 frame fitted whole. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        FitRect fit = FitRect.fit(640, 480, view.getWidth(), view.getHeight());
        // There are three touch points: down at the start, one move at the midpoint, and up at the
        // end.
        float[][] points = {{fromX, fromY}, {(fromX + toX) / 2, (fromY + toY) / 2}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Frame coordinates are normalised before mapping; for example, x 200 becomes 200/640
            // = 0.3125 and is then placed inside the fitted area. Event times of down + i keep the
            // three events in order.
            MotionEvent event = MotionEvent.obtain(down, down + i, actions[i],
                    fit.mapX(points[i][0] / 640f), fit.mapY(points[i][1] / 480f), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static final String SERIAL = "17010511041";

    /** Five frames as the capture loop makes them: a flat scene at 1000 mm and the stand-in picture. */
    static List<DepthFrame> frames() throws Exception {
        // The path is relative to the working directory the tests run in.
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/camera/scene.jpg"));
        List<DepthFrame> frames = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            short[] depth = new short[640 * 480];
            Arrays.fill(depth, (short) 1000);
            // Frame i is stamped at 1 s + i × 33,333,333 ns; for example, frame 4 is at
            // 1,133,333,332 ns. One further timestamp per frame lies 4 ms after that.
            long time = 1_000_000_000L + i * 33_333_333L;
            frames.add(new DepthFrame(depth, time, i, i, jpeg, time + 4_000_000L, time, false,
                    MeasurementActivity.RGB_PROFILE));
        }
        return frames;
    }

    static CaptureRecord saveCapture(Context context) throws Exception {
        // The capture always uses SERIAL and the registration for that serial, so loaded
        // alignments and summaries match SERIAL.
        return CaptureMeasurementUtils.saveCaptureRecord(context, frames(), true, "usb:rgb", SERIAL, 2,
                DepthRegistrationResult.forSerial(SERIAL, true));
    }
}
