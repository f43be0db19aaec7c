/*
 * Saves a finished five-frame burst and hands it to the measurement screen. It loads the stored
 * quick alignment for the third frame's mirroring and orientation, then writes the capture record
 * with that registration. A failed save is logged and aborts the capture with a storage-aware
 * message. After saving, it times the archive step, flags low free space and decodes the third
 * frame's RGB as a thumbnail. If the screen is still alive, on the same capture generation and
 * ready to measure, a CaptureReadyTask receives everything; otherwise the thumbnail is released.
 * When decoding fails, the abort message shows where the raw data was saved. Each abort is skipped
 * once the generation has moved on.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.garnonex.astra.dramedex.MeasurementActivity;

import java.util.List;

public final class SaveRawCaptureRunnable implements Runnable {
    public final MeasurementActivity activity;
    public final List frames;
    public final double pairedBurstMs;
    public final long generation;
    public final boolean hardwareD2cEnabled;
    public final String deviceSerial;
    public final String rgbCameraId;
    public final int warmupPairs;

    public SaveRawCaptureRunnable(MeasurementActivity activity,
                     List frames,
                     double pairedBurstMs,
                     long generation,
                     boolean hardwareD2cEnabled,
                     String deviceSerial,
                     String rgbCameraId,
                     int warmupPairs) {
        this.activity = activity;
        this.frames = frames;
        this.pairedBurstMs = pairedBurstMs;
        this.generation = generation;
        this.hardwareD2cEnabled = hardwareD2cEnabled;
        this.deviceSerial = deviceSerial;
        this.rgbCameraId = rgbCameraId;
        this.warmupPairs = warmupPairs;
    }

    @Override
    public final void run() {
        MeasurementActivity self = activity;
        self.showStatus("五帧采集完成，正在先保存原始数据……", false);
        long archiveNs = SystemClock.elapsedRealtimeNanos();
        // The third frame (index 2) supplies the registration lookup keys and the thumbnail, so
        // the list must hold at least three DepthFrames.
        DepthFrame frame3 = (DepthFrame) frames.get(2);
        DepthRegistrationResult registration = CaptureMeasurementUtils.loadQuickAlignment(
                self, deviceSerial, hardwareD2cEnabled, frame3.rgbSourceMirrored, frame3.rgbOrientationProfile);
        CaptureRecord record;
        try {
            record = CaptureMeasurementUtils.saveCaptureRecord(
                    self, frames, hardwareD2cEnabled, rgbCameraId, deviceSerial, warmupPairs, registration);
        } catch (Throwable error) {
            Log.e("AstraMeasurement", "Raw capture could not be saved", error);
            // A save that fails after the screen was destroyed or the USB generation changed is
            // only logged.
            if (!self.destroyed && self.generation.isCurrent(generation)) {
                self.abortCapture(
                        "原始五帧保存失败，未进入测量：".concat(MeasurementActivity.describeError(error)),
                        CaptureMeasurementUtils.isNoSpaceError(error)
                                ? "存储空间不足，本次照片未保存。请释放空间后重新拍摄。"
                                : "本次照片未能保存，请检查存储空间后重新拍摄。");
            }
            return;
        }
        // elapsedRealtimeNanos differences divided by 1,000,000 give milliseconds.
        double archiveMs = (SystemClock.elapsedRealtimeNanos() - archiveNs)
                / 1_000_000.0d;
        // 67108864 bytes is 64 MiB; less usable space than that on the record's file system sets
        // the low-space flag passed to the ready task.
        boolean lowSpace = record.file.getUsableSpace()
                < 67108864L;
        Log.i(
                "AstraMeasurement",
                "Capture stages: capture=" + record.label
                        + " paired_burst_ms=" + pairedBurstMs
                        + " raw_archive_ms=" + archiveMs);
        Bitmap thumbnail = CaptureMeasurementUtils.decodeRgbBitmap(frame3.rgbJpeg, frame3.rgbSourceMirrored);
        boolean destroyed = self.destroyed;
        if (thumbnail != null) {
            // Besides being current, the screen must report measurementReady before the result is
            // handed over.
            if (!destroyed && self.generation.isCurrent(generation)
                    && self.measurementReady) {
                self.runOnUiThread(new CaptureReadyTask(self, generation, thumbnail, frames,
                        record, registration, pairedBurstMs, archiveMs, lowSpace));
                return;
            }
            // The bitmap is recycled here because no task took ownership of it.
            thumbnail.recycle();
            Log.i("AstraMeasurement",
                    "Capture archived but old USB generation is no longer active: "
                            + record.label);
            return;
        }
        // A thumbnail that fails to decode still leaves the raw data saved, and the abort message
        // includes its path.
        if (!destroyed && self.generation.isCurrent(generation)) {
            self.abortCapture(
                    "第 3 帧 RGB 无法解码；原始数据已保存到 "
                            + record.file.getAbsolutePath(),
                    "拍摄失败，请检查相机连接后重试。");
        }
    }
}
