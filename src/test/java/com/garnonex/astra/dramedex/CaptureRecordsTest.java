/*
 * Robolectric tests of capture storage through CaptureMeasurementUtils. Each test saves a capture
 * with Screens.saveCapture and adds two rejected measurement runs. The tests then check restore,
 * history loading, zip export, and that altered or misplaced records are refused. Refusals are
 * matched by exact exception message, so changing a message in the storage code breaks these
 * tests.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CaptureHistory;
import unnamed.CaptureMeasurementUtils;
import unnamed.CaptureRecord;
import unnamed.FilePair;
import unnamed.FrameRect;
import unnamed.MeasurementResult;

@RunWith(RobolectricTestRunner.class)
public final class CaptureRecordsTest {
    final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each capture gets two rejected runs, named run_0001 and run_0002 in save order.
     */
    CaptureRecord captureWithTwoRuns() throws Exception {
        CaptureRecord capture = Screens.saveCapture(context);
        for (int run = 0; run < 2; run++) {
            CaptureMeasurementUtils.saveMeasurementRun(context, capture, Screens.frames(),
                    MeasurementResult.ofRejected(new FrameRect(100, 100, 300, 300), "内核不可用"), true, "usb:rgb",
                    Screens.SERIAL, 12.5);
        }
        return capture;
    }

    FilePair pair(CaptureRecord capture) {
        // The history loader takes the app's measurements directory together with the capture
        // directory.
        return new FilePair(context.getExternalFilesDir("measurements"), capture.file);
    }

    @Test
    public void restoreFindsTheSavedCapture() throws Exception {
        CaptureRecord capture = captureWithTwoRuns();
        CaptureRecord restored = CaptureMeasurementUtils.restoreCaptureRecord(context, capture.file.getAbsolutePath());
        assertEquals(capture.label, restored.label);
        assertEquals(capture.createdAt, restored.createdAt);
    }

    @Test
    public void historyHasTheFramesAndTheRunsNewestFirst() throws Exception {
        CaptureRecord capture = captureWithTwoRuns();
        CaptureHistory history = CaptureMeasurementUtils.loadCaptureHistory(pair(capture));
        assertEquals(5, history.frames.size());
        // Runs are listed newest first.
        assertEquals(List.of("run_0002", "run_0001"), history.runNames);
        assertEquals(capture.label, history.config.getString("capture_id"));
        // The recorded manifest hash must equal a fresh hash of capture_manifest.json on disk.
        assertEquals(CaptureMeasurementUtils.sha256OfFile(new File(capture.file, "capture_manifest.json")), history.manifestSha256);
    }

    @Test
    public void exportZipsManifestFramesAndRuns() throws Exception {
        CaptureRecord capture = captureWithTwoRuns();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        CaptureMeasurementUtils.exportCapture(context, capture, zip);
        List<String> names = new ArrayList<>();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // The order is asserted exactly: the manifest, then each frame's depth file before its RGB
        // file, then each run's manifest before its result.
        assertEquals(List.of("capture_manifest.json", "depth_0.bin", "rgb_0.jpg", "depth_1.bin", "rgb_1.jpg",
                "depth_2.bin", "rgb_2.jpg", "depth_3.bin", "rgb_3.jpg", "depth_4.bin", "rgb_4.jpg",
                "run_0001/run_manifest.json", "run_0001/result.json",
                "run_0002/run_manifest.json", "run_0002/result.json"), names);
    }

    @Test
    public void tamperedRecordsAreRefused() throws Exception {
        CaptureRecord capture = captureWithTwoRuns();
        // One byte at offset 1000 is overwritten, so the file length is unchanged and only a
        // content hash can reveal the change.
        try (RandomAccessFile depth = new RandomAccessFile(new File(capture.file, "depth_3.bin"), "rw")) {
            depth.seek(1000);
            depth.write(7);
        }
        assertRefused(() -> CaptureMeasurementUtils.loadCaptureHistory(pair(capture)), "历史数据校验失败，原始记录未改动");

        // This directory carries the capture's label but sits under the cache directory, outside
        // the app's record directory.
        File outside = new File(context.getCacheDir(), "20260101/" + capture.label);
        assertTrue(outside.mkdirs());
        assertRefused(() -> CaptureMeasurementUtils.restoreCaptureRecord(context, outside.getAbsolutePath()),
                "照片记录不在本应用保存目录中");

        File rgb = new File(capture.file, "rgb_1.jpg");
        File moved = new File(context.getCacheDir(), "rgb_1.jpg");
        Files.move(rgb.toPath(), moved.toPath());
        // The RGB file is replaced by a link pointing outside the capture, and export must refuse
        // to follow it.
        Files.createSymbolicLink(rgb.toPath(), moved.toPath());
        assertRefused(() -> CaptureMeasurementUtils.exportCapture(context, capture, new ByteArrayOutputStream()),
                "导出路径超出本应用记录目录");
    }

    /**
     * Unlike Runnable, this interface lets the lambdas throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    static void assertRefused(Call call, String message) {
        try {
            call.run();
            // fail throws AssertionError, which is not an Exception, so an accepted call escapes
            // the catch and fails the test.
            fail("accepted: " + message);
        } catch (Exception refused) {
            assertEquals(message, refused.getMessage());
        }
    }
}
