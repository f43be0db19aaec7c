package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.FitRect;

/** Shared steps of the screen tests: a measurement screen on the stand-in camera, a capture, a drag. */
final class Screens {
    static ActivityController<MeasurementActivity> controller;

    static MeasurementActivity launch() {
        controller = Robolectric.buildActivity(MeasurementActivity.class).setup();
        return controller.get();
    }

    static MeasurementActivity launchReady() throws InterruptedException {
        AppStart.attachCamera("17010511041");
        MeasurementActivity activity = launch();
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
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Drags from one frame pixel to another on a view that shows a 640x480 frame fitted whole. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        FitRect fit = FitRect.fit(640, 480, view.getWidth(), view.getHeight());
        float[][] points = {{fromX, fromY}, {(fromX + toX) / 2, (fromY + toY) / 2}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i, actions[i],
                    fit.mapX(points[i][0] / 640f), fit.mapY(points[i][1] / 480f), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
