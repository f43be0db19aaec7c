package com.garnonex.astra.dramedex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start: the stand-in camera plugged in and permitted, the measurement screen
 * launched in Robolectric and run for a few seconds of real time, then its status line printed and
 * the screen written to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    static long realBase;
    static long clockBase;

    @Test
    public void start() throws Exception {
        attachCamera("17010511041");
        ActivityController<MeasurementActivity> controller = Robolectric.buildActivity(MeasurementActivity.class).setup();
        MeasurementActivity activity = controller.get();
        runFor(Long.getLong("astra.start.seconds", 4) * 1000);
        System.out.println("状态：" + activity.statusText.getText());
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("画面：target/screen.png");
        controller.pause().stop().destroy();
    }

    /** Stand-in camera: the scene picture, both Astra interfaces attached and permitted, camera permission granted. */
    public static void attachCamera(String serial) {
        System.setProperty("astra.rgb.jpeg", new File("stubs/camera/scene.jpg").getAbsolutePath());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        UsbManager usb = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 1027, "Astra Pro", serial), true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 1281, "Astra Pro RGB", serial), true);
        syncClock();
    }

    public static UsbDevice device(String name, int product, String productName, String serial) {
        return new UsbDevice.Builder(name, 11205, product, 0xef, 2, 1, "Orbbec", productName, "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Moves the app's clock to CLOCK_BOOTTIME, the clock the camera stand-ins stamp frames on. */
    public static void syncClock() {
        try {
            String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0];
            realBase = System.nanoTime();
            clockBase = (long) (Double.parseDouble(uptime) * 1e9);
            long behind = clockBase - SystemClock.elapsedRealtimeNanos();
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(behind));
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Lets real time pass, with the app's clock and main looper keeping up. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        runUntil(() -> System.nanoTime() >= end, millis + 1000);
    }

    /** As runFor, until done holds; false if it did not within limitMillis. */
    public static boolean runUntil(BooleanSupplier done, long limitMillis) throws InterruptedException {
        long end = System.nanoTime() + limitMillis * 1_000_000L;
        while (System.nanoTime() < end) {
            Thread.sleep(5);
            long behind = clockBase + (System.nanoTime() - realBase) - SystemClock.elapsedRealtimeNanos();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, behind)));
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
