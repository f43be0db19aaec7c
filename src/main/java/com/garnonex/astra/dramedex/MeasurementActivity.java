/*
 * Runs the measuring screen: it builds its views in code, registers a USB broadcast receiver, and
 * on a single camera thread finds the depth and RGB devices, asks for USB and camera permission,
 * and opens both streams under a new generation number. That same thread then runs the capture
 * loop, which pairs depth frames with RGB frames, feeds the stability tracker, and during a
 * capture drops warm-up pairs and keeps five, which a background thread saves. Frames and loops
 * stamped with an older generation are dropped or stop. Capture state is shared under frameLock,
 * and views are changed only through runOnUiThread.
 */
package com.garnonex.astra.dramedex;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActionClickListener;
import unnamed.ActivityTarget;
import unnamed.ActivityTask;
import unnamed.Calibration;
import unnamed.CaptureFileInfo;
import unnamed.CaptureMeasurementUtils;
import unnamed.CaptureRecord;
import unnamed.DepthFrame;
import unnamed.DepthRegistrationResult;
import unnamed.DeviceModelMatcher;
import unnamed.DiscardFramesRunnable;
import unnamed.FiveFrameDoneRunnable;
import unnamed.FrameDispatcher;
import unnamed.FrameHolder;
import unnamed.FrameSelectionView;
import unnamed.GenerationState;
import unnamed.ImageFlipper;
import unnamed.MeasureTask;
import unnamed.MeasurementResult;
import unnamed.ReferenceInfo;
import unnamed.SaveRawCaptureRunnable;
import unnamed.SessionInfo;
import unnamed.StabilityTracker;
import unnamed.StatusTextUpdater;
import unnamed.TimedBitmap;
import unnamed.TimedFrame;
import unnamed.UiTask;
import unnamed.UsbEventReceiver;

/**
 * 测量主界面：连接 Astra Pro 深度与 RGB 相机，实时预览，采集五组配对帧并保存，
 * 在快照上框选物体后测量。
 */
public final class MeasurementActivity extends Activity {
    /**
     * The permission intent is limited to this package, and the receiver is registered for this
     * action.
     */
    public static final String USB_PERMISSION = "com.example.measurement.pro.customer.MEASUREMENT_USB_PERMISSION";
    /** The RGB stream's frames carry no mirroring; they are stored as the source gives them. */
    public static final String RGB_PROFILE = "raw_source_unchanged";

    /**
     * Locked as a monitor whenever it is changed. Each openStreams increments its counter, and the
     * preview and capture loop check isCurrent(id) so that work from an older open stops.
     * onDestroy sets closed.
     */
    public final GenerationState generation = new GenerationState();
    public final StabilityTracker stabilityTracker = new StabilityTracker();
    /**
     * Guards capturing, frames, lastFrameIndex, lastFrameTimestamp, totalCollected and
     * windowStartNanos between the capture loop, abortCapture and resetPreview.
     */
    public final Object frameLock = new Object();
    public final ArrayList<DepthFrame> frames = new ArrayList<>();
    /**
     * Set true when a search starts. It is cleared on every exit path except the one that waits
     * for a USB permission answer, where it stays true.
     */
    public final AtomicBoolean openingGuard = new AtomicBoolean(false);
    /**
     * Single-slot hand-off from the decoding thread to the UI thread: the newest bitmap wins, and
     * the one it replaces is recycled.
     */
    public final FrameHolder previewFrame = new FrameHolder();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Opens the streams and runs the capture loop, one generation at a time. */
    public final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Saves bursts. Because it has one thread, saves run one at a time in the order they were
     * queued.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single instance is kept so that removeCallbacks can cancel a pending reconnect. When run
     * on the main handler, it moves the search onto the camera thread.
     */
    public final Runnable reconnectAction = () -> cameraExecutor.execute(this::findAndRequestUsb);

    public UsbManager usbManager;
    public UsbEventReceiver usbReceiver;
    public volatile AstraDepthStream depthSession;
    public volatile AstraUvcColorStream colorSession;
    public SessionInfo sessionInfo;
    public String deviceSerial = "";
    public volatile String pendingDeviceName;
    public volatile String disconnectReason = "";
    public volatile boolean destroyed;
    public volatile boolean measurementReady;
    public volatile boolean streamsActive;
    public volatile boolean depthPreviewOnly;
    public volatile boolean reconnectPending;
    public volatile boolean capturing;
    public volatile boolean processing;
    public volatile boolean resultsReady;
    public volatile boolean busy;
    public boolean calculating;
    public boolean openAlignmentOnSnapshot;
    public boolean alignmentRequested;
    public boolean alignmentCapturePage;
    public boolean hardwareD2cEnabled;
    public String rgbCameraId = "";
    public int retryCount;
    /**
     * The number of warm-up pairs thrown away before the five kept ones. Pairs whose running count
     * is at most this value are discarded.
     */
    public int requiredFrames;
    public int collectedCount;
    public int totalCollected;
    /**
     * These start below any real value, so the first depth frame id and the first RGB timestamp of
     * a capture are accepted.
     */
    public int lastFrameIndex = -1;
    public long lastFrameTimestamp = Long.MIN_VALUE;
    public long windowStartNanos;
    public long snapshotGeneration;
    public long lastStorageWarningNanos;
    public List currentFrames = Collections.emptyList();
    public volatile CaptureRecord latestSnapshot;
    public volatile DepthRegistrationResult registration;
    public volatile CaptureFileInfo depthAlignment = new CaptureFileInfo(false, 0, null);

    public FrameSelectionView previewView;
    public TextView modeLabel;
    public TextView statusText;
    public TextView alignmentHint;
    public TextView stepHint;
    public TextView resultText;
    public TextView hintText;
    public Button captureButton;
    public Button reselectButton;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The interpreter is process-wide, so it is started only if an earlier instance of this
        // activity has not started it already.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(16));
        root.setBackgroundColor(0xfff7fbfe);
        TextView title = text(20, 0xff183b4e);
        title.setText("Astra 箱体测量");
        root.addView(title);
        modeLabel = text(13, 0xff607789);
        modeLabel.setText("RGB · 实时预览");
        root.addView(modeLabel);
        statusText = text(14, 0xff31576a);
        statusText.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(statusText);
        alignmentHint = text(13, 0xff0c6f86);
        alignmentHint.setVisibility(View.GONE);
        root.addView(alignmentHint);
        previewView = new FrameSelectionView(this);
        previewView.actionTarget = new ActivityTarget(this, 0);
        // A height of 0 with weight 1 makes the preview take all the height the other rows leave.
        root.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        stepHint = text(12, 0xff607789);
        root.addView(stepHint);
        resultText = text(15, 0xff183b4e);
        root.addView(resultText);
        hintText = text(12, 0xff607789);
        root.addView(hintText);
        LinearLayout buttons = new LinearLayout(this);
        captureButton = CaptureMeasurementUtils.createTextButton(this, "正在连接相机…");
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(new ActionClickListener(1, this));
        reselectButton = CaptureMeasurementUtils.createTextButton(this, "重新框选");
        reselectButton.setEnabled(false);
        reselectButton.setOnClickListener(new ActionClickListener(2, this));
        Button alignButton = CaptureMeasurementUtils.createTextButton(this, "快速对齐");
        alignButton.setOnClickListener(new ActionClickListener(0, this));
        buttons.addView(captureButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        buttons.addView(reselectButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(alignButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        // The generation is marked active before the first search is queued.
        synchronized (generation) {
            generation.active = true;
        }
        usbReceiver = new UsbEventReceiver(this);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(USB_PERMISSION);
        // From Android 13 an export flag can be given. Not exported stops other apps from sending
        // the permission action here, while system USB broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
        showStatus("正在查找 Astra USB 相机", false);
        cameraExecutor.execute(this::findAndRequestUsb);
    }

    public final TextView text(int size, int color) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    public final int dp(int value) {
        return CaptureMeasurementUtils.dpToPixels(this, value);
    }

    public final Drawable roundedBackground(int color) {
        return CaptureMeasurementUtils.createRoundedBackground(this, color, 12, false);
    }

    public static String describeError(Throwable error) {
        // For example, an IOException with message "x" gives "IOException：x"; a null or empty
        // message gives only the class name.
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : "：" + message);
    }

    public static String describeUsbDevice(UsbDevice device) {
        return device.getDeviceName() + " " + device.getVendorId() + ":" + device.getProductId()
                + " " + device.getProductName();
    }

    // ---------------------------------------------------------------------------
    // Status and result texts. Each may be called from any thread.
    // ---------------------------------------------------------------------------

    public final void showStatus(String message, boolean error) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, which lets
        // these helpers be called from the camera and background threads.
        runOnUiThread(new StatusTextUpdater(this, message, error, 1));
    }

    public final void showError(String message) {
        showStatus(message, true);
    }

    public final void showResultText(String message) {
        runOnUiThread(() -> resultText.setText(message));
    }

    public final void setHint(String message) {
        runOnUiThread(() -> hintText.setText(message));
    }

    public final void postStatusHint(String message) {
        runOnUiThread(() -> stepHint.setText(message));
    }

    // ---------------------------------------------------------------------------
    // USB: finding the two Astra interfaces, permissions, opening and reconnecting.
    // ---------------------------------------------------------------------------

    /** Runs on the camera executor: finds the depth and RGB devices, asks for what is missing, then opens both. */
    public final void findAndRequestUsb() {
        if (destroyed || !generation.isUsable()) return;
        // Opening USB and running the capture loop block, so a call made on the main thread is
        // re-queued onto the camera thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cameraExecutor.execute(this::findAndRequestUsb);
            return;
        }
        // Any open sessions are closed first, so a rescan never leaves an old pair running.
        closeSessions();
        openingGuard.set(true);
        UsbDevice depth = null;
        UsbDevice color = null;
        // If several devices match, the one listed last wins. The depth device must pass both the
        // product id and the model matcher, while the RGB device is chosen by product id alone.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != 11205) continue;
            if (device.getProductId() == 1027 && DeviceModelMatcher.isAstraPro(device.getDeviceName(),
                    device.getProductName(), serialOf(device), device.getVendorId(), device.getProductId())) {
                depth = device;
            } else if (device.getProductId() == 1281) {
                color = device;
            }
        }
        if (depth == null || color == null) {
            openingGuard.set(false);
            // An Astra depth interface that is not an Astra Pro is named as unsupported, not as missing.
            boolean otherAstra = depth == null && usbManager.getDeviceList().values().stream()
                    .anyMatch(d -> d.getVendorId() == 11205 && d.getProductId() == 1027);
            scheduleRetry(otherAstra ? "本专版仅支持 Astra Pro 相机"
                    : depth == null ? "未找到 Astra 深度相机，请连接相机" : "未找到 Astra RGB 相机，请连接相机");
            return;
        }
        // Permission is asked for only one device at a time and the method then returns. The
        // search has to run again to ask for the other device or to open the streams.
        for (UsbDevice device : new UsbDevice[] {depth, color}) {
            if (!usbManager.hasPermission(device)) {
                pendingDeviceName = device.getDeviceName();
                Intent intent = new Intent(USB_PERMISSION).setPackage(getPackageName());
                // The system adds the device and the grant result as extras to this intent, so the
                // PendingIntent must be mutable.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                showStatus("正在请求 USB 权限", false);
                return;
            }
        }
        // USB permission alone is not enough: the RGB stream also needs the runtime camera
        // permission, and it is asked for after both USB grants.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            openingGuard.set(false);
            requestCameraPermission();
            return;
        }
        openStreams(depth, color);
    }

    public static String serialOf(UsbDevice device) {
        try {
            return device.getSerialNumber();
        } catch (SecurityException denied) {
            return "";
        }
    }

    public final void openStreams(UsbDevice depth, UsbDevice color) {
        long current;
        synchronized (generation) {
            // Incrementing under the lock makes every older capture loop and frame dispatcher see
            // its generation as no longer current.
            current = ++generation.generation;
        }
        busy = true;
        showStatus("正在打开 Astra USB 相机", false);
        try {
            UsbDeviceConnection depthConnection = usbManager.openDevice(depth);
            UsbDeviceConnection colorConnection = usbManager.openDevice(color);
            if (depthConnection == null || colorConnection == null) {
                throw new IOException("无法打开 Astra USB 连接");
            }
            depthSession = new AstraDepthStream(depth, depthConnection);
            depthSession.start();
            // A depth failure throws straight to the outer catch, which closes both sessions and
            // retries. An RGB failure instead keeps depth open in preview-only mode, shows an
            // error and schedules no retry. The capture loop is not started, because it needs both
            // sessions.
            try {
                colorSession = new AstraUvcColorStream(color, colorConnection,
                        new FrameDispatcher(this, current, 0), ImageFlipper.INSTANCE);
                colorSession.start();
            } catch (IOException colorError) {
                // Depth alone keeps streaming; an RGB interface attached later recovers the camera.
                colorSession = null;
                depthPreviewOnly = true;
                streamsActive = true;
                throw colorError;
            }
            // The serial must be set before reloadAlignment, which loads the alignment for that
            // serial.
            deviceSerial = serialOf(depth);
            hardwareD2cEnabled = true;
            rgbCameraId = colorSession.getId();
            sessionInfo = new SessionInfo(deviceSerial);
            reloadAlignment();
            depthPreviewOnly = false;
            streamsActive = true;
            measurementReady = true;
            retryCount = 0;
        } catch (Exception error) {
            Log.w("AstraMeasurement", "Camera open failed", error);
            busy = false;
            openingGuard.set(false);
            if (depthPreviewOnly) {
                showError("RGB 彩色画面不可用：" + describeError(error));
            } else {
                closeSessions();
                scheduleRetry("相机连接失败：" + describeError(error));
            }
            return;
        }
        busy = false;
        openingGuard.set(false);
        // A detach that came while opening is handled now that the open has ended.
        if (reconnectPending) {
            reconnectPending = false;
            scheduleRetry(disconnectReason);
            return;
        }
        runOnUiThread(new UiTask(this, 0));
        // This call blocks the camera thread until the generation changes, a session is cleared or
        // the activity is destroyed. A search queued by reconnectAction meanwhile waits until the
        // loop returns.
        runCaptureLoop(current);
    }

    /** The registration of the open camera: its saved quick alignment, or the per-serial default. */
    public final void reloadAlignment() {
        // The per-device registration is reloaded after each open and each accepted alignment.
        // depthAlignment is rebuilt with width 640 so that it follows the registration's enabled
        // flag.
        registration = CaptureMeasurementUtils.loadQuickAlignment(this, deviceSerial, true, false, RGB_PROFILE);
        depthAlignment = new CaptureFileInfo(registration.enabled, 640, null);
    }

    public final void closeSessions() {
        // The flags are cleared and the fields nulled before anything is closed, so the capture
        // loop's next pass sees null and returns. Closing the depth stream may wait up to 200 ms
        // for a read in progress.
        streamsActive = false;
        measurementReady = false;
        AstraUvcColorStream color = colorSession;
        AstraDepthStream depth = depthSession;
        colorSession = null;
        depthSession = null;
        if (color != null) color.close();
        if (depth != null) depth.close();
    }

    /** Waits, showing the countdown, then looks for the camera again. */
    public final void scheduleRetry(String reason) {
        if (destroyed) return;
        // The first retry waits 500 ms and later ones 2500 ms, so three failures in a row wait
        // 500, 2500 and 2500 ms. retryCount goes back to 0 after a successful open, on
        // recoverCamera and when camera permission is granted.
        long delayMs = retryCount == 0 ? 500L : 2500L;
        retryCount++;
        runOnUiThread(new MeasureTask(this, reason, delayMs, 0));
        // Removing the earlier post first leaves at most one pending reconnect.
        handler.removeCallbacks(reconnectAction);
        handler.postDelayed(reconnectAction, delayMs);
    }

    public final void scheduleReconnect(String reason) {
        measurementReady = false;
        scheduleRetry(reason);
    }

    public final void recoverCamera(String reason, Throwable cause) {
        Log.w("AstraMeasurement", "Camera recovery: " + reason, cause);
        retryCount = 0;
        scheduleReconnect(reason);
    }

    public final void requestCameraPermission() {
        showStatus("需要相机权限才能读取 RGB 画面", false);
        runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.CAMERA}, 1));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // requestCode is not checked, because the only request made here is for CAMERA, so the
        // first result is the one that counts.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            retryCount = 0;
            scheduleReconnect("相机权限已允许，正在连接");
        } else {
            showError("没有获得相机权限");
            captureButton.setEnabled(true);
            captureButton.setText("重新连接相机");
        }
    }

    // ---------------------------------------------------------------------------
    // Live preview and the capture loop.
    // ---------------------------------------------------------------------------

    /** Takes a decoded RGB frame of stream generation id; frames of an old generation or while frozen are dropped. */
    public final void offerPreviewFrame(Bitmap bitmap, long id) {
        // The caller hands over the bitmap, so every path either stores it or recycles it.
        if (destroyed || !generation.isCurrent(id) || previewView.frozen) {
            bitmap.recycle();
            return;
        }
        Bitmap replaced;
        synchronized (previewFrame) {
            replaced = previewFrame.frame == null ? null : previewFrame.frame.bitmap;
            previewFrame.frame = new TimedBitmap(bitmap, SystemClock.elapsedRealtimeNanos());
            previewFrame.stale = false;
        }
        // The replaced bitmap is recycled outside the lock, once no UI pass can still take it.
        if (replaced != null) replaced.recycle();
        runOnUiThread(this::showPreviewFrame);
    }

    public final void showPreviewFrame() {
        TimedBitmap next;
        synchronized (previewFrame) {
            // Several posted calls can race for one slot. The first takes the frame and marks the
            // slot stale, and the rest find nothing. For example, if two frames arrive before the
            // UI runs, the first bitmap is recycled and the second is shown once.
            next = previewFrame.stale ? null : previewFrame.frame;
            previewFrame.frame = null;
            previewFrame.stale = true;
        }
        if (next == null) return;
        if (destroyed || previewView.frozen) {
            next.bitmap.recycle();
            return;
        }
        previewView.setFrame(next.bitmap);
    }

    /**
     * Pairs every depth frame with the nearest later RGB frame (22 ms / 45 ms), keeps the
     * stability tracker fed, and while capturing drops the warm-up pairs, then collects five.
     */
    public final void runCaptureLoop(long current) {
        long lastDepth = 0;
        while (!destroyed && generation.isCurrent(current)) {
            AstraDepthStream depth = depthSession;
            AstraUvcColorStream color = colorSession;
            if (depth == null || color == null) return;
            // The 200 ms timeout means a null read returns to the loop test, so the loop notices
            // destroy or a new generation within about 200 ms. lastDepth keeps the same frame from
            // being processed twice.
            TimedFrame depthFrame = depth.readFrame(200, lastDepth);
            if (depthFrame == null) continue;
            lastDepth = depthFrame.timestamp;
            // The tracker reads 24 values in place; the frame is copied out only while capturing.
            ShortBuffer depthValues = ByteBuffer.wrap(depthFrame.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            stabilityTracker.update((int) depthFrame.frameId, depthFrame.timestamp,
                    color.getTimestamp(depthFrame.timestamp), sparseSample(depthValues));
            if (!capturing) continue;
            // The RGB frame must be newer than the last paired one, so one RGB frame is never
            // stored in two pairs.
            TimedFrame rgb = color.readFrame(depthFrame.timestamp, lastFrameTimestamp);
            if (rgb == null) continue;
            short[] depthMm = new short[640 * 480];
            // sparseSample used absolute gets that leave the buffer position at 0, so this bulk
            // copy takes all 307200 values from the start. The copy is made before taking the lock
            // to keep the lock short.
            depthValues.get(depthMm);
            List<DepthFrame> burst = null;
            double burstMs = 0;
            synchronized (frameLock) {
                // Checked again under the lock: an abort may have cleared capturing since the
                // check above. Depth frames older than the capture start, or whose ids do not
                // advance, are dropped.
                if (!capturing || depthFrame.timestamp < windowStartNanos || depthFrame.frameId <= lastFrameIndex) {
                    continue;
                }
                lastFrameIndex = (int) depthFrame.frameId;
                lastFrameTimestamp = rgb.timestamp;
                totalCollected++;
                // For example, with requiredFrames 3, pairs 1 to 3 are discarded and pairs 4 to 8
                // are stored. Capturing stops at the fifth stored pair.
                if (totalCollected <= requiredFrames) {
                    runOnUiThread(new DiscardFramesRunnable(this, totalCollected, requiredFrames));
                    continue;
                }
                frames.add(new DepthFrame(depthMm, depthFrame.timestamp, depthFrame.frameId,
                        (int) depthFrame.frameId, rgb.data, rgb.timestamp, rgb.frameId, false, RGB_PROFILE));
                collectedCount = frames.size();
                runOnUiThread(new ActivityTask(this, collectedCount, 0));
                if (collectedCount == 5) {
                    capturing = false;
                    // The burst is copied under the lock, so a later clear by abortCapture or
                    // resetPreview cannot change what is saved.
                    burst = new ArrayList<>(frames);
                    // The time since the capture window opened, in ms. For example, 450000000 ns
                    // gives 450.0.
                    burstMs = (SystemClock.elapsedRealtimeNanos() - windowStartNanos) / 1_000_000.0d;
                    previewView.setFrozen(true);
                }
            }
            if (burst != null) {
                runOnUiThread(new FiveFrameDoneRunnable(this, current, burstMs));
                backgroundExecutor.execute(new SaveRawCaptureRunnable(this, burst, burstMs, current,
                        hardwareD2cEnabled, deviceSerial, rgbCameraId, requiredFrames));
            }
        }
    }

    /** 24 depth readings on a 6x4 grid over the middle of the frame, for the stability tracker. */
    public static int[] sparseSample(ShortBuffer depthMm) {
        int[] sample = new int[24];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 6; column++) {
                // The sample rows are at y = 120, 200, 280, 360 and the columns at x = 120 to 520
                // in steps of 80. For instance, row 1 column 2 reads index 200*640+280 = 128280.
                // The mask reads the value as unsigned, so depths above 32767 mm stay positive.
                sample[row * 6 + column] = depthMm.get((120 + row * 80) * 640 + 120 + column * 80) & 0xffff;
            }
        }
        return sample;
    }

    /** Ends a capture: detail goes to the log, message to the screen, and the preview comes back. */
    public final void abortCapture(String detail, String message) {
        Log.w("AstraMeasurement", detail);
        // Clearing under frameLock lets the capture loop, on its next check, drop any pair already
        // in flight.
        synchronized (frameLock) {
            capturing = false;
            frames.clear();
        }
        long current;
        // The current generation goes with the UI task so that it can tie the restored preview to
        // the open camera.
        synchronized (generation) {
            current = generation.generation;
        }
        runOnUiThread(new MeasureTask(this, current, message));
    }

    /** The capture button while a snapshot is shown: back to the live preview. */
    public final void resetPreview() {
        // This method changes views directly, so it must run on the UI thread.
        synchronized (frameLock) {
            capturing = false;
            frames.clear();
        }
        latestSnapshot = null;
        currentFrames = Collections.emptyList();
        processing = false;
        calculating = false;
        resultsReady = false;
        previewView.resumePreview();
        modeLabel.setText("RGB · 实时预览");
        captureButton.setEnabled(measurementReady);
        captureButton.setText(measurementReady ? "开始拍摄" : "正在连接相机…");
        reselectButton.setEnabled(false);
        showResultText("");
        setHint("");
        showStatus("预览已恢复", false);
        postStatusHint("① 预览中 · 对准物体后拍摄");
    }

    // ---------------------------------------------------------------------------
    // Results and quick alignment.
    // ---------------------------------------------------------------------------

    /**
     * Shows a measurement. visibleOnly is the early showing before the run is saved: the buttons
     * stay locked until the saved one arrives.
     */
    public final void showResult(MeasurementResult result, File run, String label, Calibration calibration,
                                 DepthRegistrationResult registration, boolean visibleOnly) {
        ReferenceInfo info = CaptureMeasurementUtils.buildQualityAssessment(result);
        // The box and the camera's intrinsics and registration offset are drawn over the preview
        // only for a result that counts as a reference and has a calibrated box.
        if (info.isReference && calibration.box != null) {
            previewView.depthPoints = calibration.box;
            previewView.lineIndexPairs = CaptureMeasurementUtils.findCuboidEdges(calibration.box);
            previewView.focalX = calibration.fx;
            previewView.focalY = calibration.fy;
            previewView.principalX = calibration.cx;
            previewView.principalY = calibration.cy;
            previewView.offsetX = registration.offsetX;
            previewView.offsetY = registration.offsetY;
            previewView.invalidate();
        }
        String body = info.isReference
                ? String.format(Locale.CHINA, "长 %.0f mm · 宽 %.0f mm · 高 %.0f mm · 体积 %.2f L",
                        result.lengthMm, result.widthMm, result.heightMm, result.volumeL)
                : result.reason;
        // The early showing sets resultsReady and returns before the buttons or dragging are
        // enabled.
        if (visibleOnly) {
            resultsReady = true;
            resultText.setText(body);
            showStatus("计算完成，正在保存结果", false);
            return;
        }
        // A null run means the save failed. The title, hint and status then say the result is not
        // saved, and the status is shown as an error.
        boolean saved = run != null;
        resultText.setText(CaptureMeasurementUtils.buildResultTitle(info, saved) + "\n" + body + "\n" + info.detail);
        hintText.setText(CaptureMeasurementUtils.buildResultHint(info, saved));
        calculating = false;
        captureButton.setEnabled(true);
        reselectButton.setEnabled(true);
        previewView.setDragEnabled(true);
        showStatus(saved ? "测量结果已保存：" + label + " · 可重新框选" : "测量结果未保存，请重新框选", !saved);
        postStatusHint("④ 结果已显示 · 可重新框选或返回预览");
    }

    /** The capture taken next opens quick alignment. */
    public final void showAlignmentPage() {
        // Any shown snapshot or run in progress is cleared first, so the next capture starts from
        // the live preview.
        if (latestSnapshot != null || processing) resetPreview();
        alignmentCapturePage = true;
        alignmentRequested = true;
        alignmentHint.setVisibility(View.VISIBLE);
        alignmentHint.setText(statusText.getText());
        modeLabel.setText("快速对齐 · 1 / 3 拍摄");
        showResultText("对准一个方正的物体，点击“开始拍摄”。");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 731 is handled. The alignment flags are cleared whatever the outcome,
        // and the registration is reloaded only on RESULT_OK with hardware D2C on.
        if (requestCode != 731) return;
        alignmentCapturePage = false;
        alignmentRequested = false;
        alignmentHint.setVisibility(View.GONE);
        if (resultCode == RESULT_OK && hardwareD2cEnabled) {
            reloadAlignment();
            showStatus("快速对齐已更新 · 相机就绪", false);
        }
    }

    @Override
    public final void onDestroy() {
        // destroyed is set first so that the capture loop, the preview hand-off and scheduleRetry
        // stop, and the pending reconnect is removed so none is posted later.
        destroyed = true;
        synchronized (generation) {
            generation.closed = true;
        }
        handler.removeCallbacks(reconnectAction);
        unregisterReceiver(usbReceiver);
        // shutdownNow interrupts the camera thread, which may be blocked in the capture loop,
        // while the save thread is allowed to finish its queued bursts.
        cameraExecutor.shutdownNow();
        executor.shutdown();
        backgroundExecutor.shutdown();
        // Closing the depth stream can wait for a blocked native read, so it runs on its own
        // thread instead of the main thread.
        new Thread(this::closeSessions, "astra-close").start();
        super.onDestroy();
    }
}
