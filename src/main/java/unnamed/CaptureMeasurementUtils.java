/*
 * Stores five-frame depth and JPEG captures and later measurement runs on app storage, reloads and
 * verifies them, exports them as zip archives, and builds the JSON reports and UI pieces around
 * them. Writes go into a hidden temporary directory, with durable per-file writes and free-space
 * checks, and then a single rename commits the folder. Reads and exports re-check every path
 * against the measurement root, refuse symbolic links and compare sizes and SHA-256 digests
 * against the manifest. The shared LOCK object serialises saving, restoring and exporting. The
 * remaining static helpers turn measurement results into review notes, depth colour images, cuboid
 * edge lists and per-device alignment offsets kept in shared preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture storage, history loading, export, measurement reports and shared UI helpers.
 */
public abstract class CaptureMeasurementUtils {
    /**
     * Monitor held by saveCaptureRecord, restoreCaptureRecord, saveMeasurementRun and
     * exportCapture, so record folders are not created, numbered or zipped concurrently from those
     * paths.
     */
    public static final Object LOCK = new Object();

    /**
     * Every saved capture holds exactly this many frames. Saving rejects any other count, and
     * loading checks the count in both the manifest and the frame list.
     */
    static final int CAPTURE_FRAMES = 5;
    /**
     * Index of the frame whose mirroring flag and orientation profile stand for the whole capture.
     * With five frames (indices 0 to 4), it is the middle one.
     */
    static final int REFERENCE_FRAME = 2;
    static final int RAW_WIDTH = 640;
    static final int RAW_HEIGHT = 480;
    /**
     * Fixed allowance added to the payload size when checking free space, covering manifests and
     * JSON files: 64 * 1024 = 65,536 bytes.
     */
    static final int HEADER_BYTES = 64 * 1024;
    /**
     * Exact size of one stored depth frame: 640 * 480 samples at two bytes each is 614,400 bytes.
     * It is used both as a read cap and as the required length.
     */
    static final int MAX_DEPTH_BYTES = RAW_HEIGHT * RAW_WIDTH * 2;
    /**
     * Read cap for one stored JPEG: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    static final int MAX_RGB_BYTES = 8 * 1024 * 1024;
    /**
     * Corner index pairs for the twelve box edges. Each pair differs in exactly one bit of a
     * three-bit corner index, so bits 0, 1 and 2 each select one box axis, which findCuboidEdges
     * relies on.
     */
    public static final int[][] CUBOID_EDGES = {
        {0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 5}, {2, 3},
        {2, 6}, {3, 7}, {4, 5}, {4, 6}, {5, 7}, {6, 7}
    };

    /**
     * Applies the shared flat, rounded look to a button. A state list is matched in order, so the
     * disabled entry must come before the empty catch-all state, which would otherwise match every
     * state. The ripple's mask is an opaque rounded shape that keeps the ripple inside the
     * corners. The background tint is cleared so the theme does not recolour the drawable, and the
     * text colour list follows the same disabled-first order.
     */
    public static void styleActionButton(Button button, int fill, int radiusDp, boolean stroke) {
        Context context = button.getContext();
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled },
            createRoundedBackground(context, 0xFFE9F0F4, radiusDp, stroke));
        states.addState(new int[0], createRoundedBackground(context, fill, radiusDp, stroke));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24183B4E), states,
            createRoundedBackground(context, 0xFFFFFFFF, radiusDp, false)));
        button.setBackgroundTintList(null);
        button.setTextColor(new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled }, new int[0]
        }, new int[] { 0xFF8497A5, 0xFF183B4E }));
        flattenView(button);
    }

    /**
     * Builds a solid rounded rectangle. The radius is given in dp and converted with dpToPixels;
     * when stroke is set, a 1 dp border in a fixed colour is added.
     */
    public static GradientDrawable createRoundedBackground(Context context, int color, int radiusDp, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPixels(context, radiusDp));
        if (stroke) drawable.setStroke(dpToPixels(context, 1), 0xFFDCE7EE);
        return drawable;
    }

    /**
     * Creates the directory and any missing parents. A failed mkdirs is passed through
     * wrapStorageError, so a full disk surfaces as a storage-full error. An existing path that is
     * a plain file is rejected, with the prefix and path as the message.
     */
    public static void ensureDirectory(File path, String prefix) throws IOException {
        if (!path.exists() && !path.mkdirs()) throw wrapStorageError(new IOException(prefix + path), path);
        if (!path.isDirectory()) throw new IOException(prefix + path);
    }

    /**
     * Recursively removes a failed temporary record folder. Children are visited first so
     * directories are empty before their own delete. An entry is deleted only when its own name or
     * its parent's name starts with a dot, which covers a ".label.tmp" folder and the files
     * written directly into it. A null or missing path does nothing, and delete results are
     * ignored.
     */
    public static void deleteTempTree(File temp) {
        if (temp == null || !temp.exists()) return;
        // Symbolic links are never followed into their targets.
        File[] children = Files.isSymbolicLink(temp.toPath()) ? null : temp.listFiles();
        if (children != null) for (File child : children) deleteTempTree(child);
        if (temp.getName().startsWith(".") || temp.getParentFile() != null && temp.getParentFile().getName().startsWith(".")) temp.delete();
    }

    /**
     * Writes the whole array, replacing any earlier content, and forces it to the device with sync
     * before returning, so a later rename only commits data already on disk. Free space for the
     * payload plus the 8 MiB reserve is checked against the parent folder first. Any I/O failure
     * goes through wrapStorageError.
     */
    public static void writeFileDurably(File file, byte[] bytes) throws IOException {
        ensureFreeSpace(file.getParentFile(), bytes.length);
        try (FileOutputStream out = new FileOutputStream(file, false);
             BufferedOutputStream buffered = new BufferedOutputStream(out)) {
            buffered.write(bytes);
            buffered.flush();
            out.getFD().sync();
        } catch (IOException storageError) {
            throw wrapStorageError(storageError, file.getParentFile());
        }
    }

    /**
     * Lowercase hex SHA-256 of the bytes: 64 characters, two per digest byte, the same text toHex
     * gives for the digest.
     */
    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder(64);
        for (byte item : digest) text.append(String.format(Locale.US, "%02x", item & 0xff));
        return text.toString();
    }

    /**
     * Walks the cause chain looking for a StorageFullException or a message naming a no-space
     * condition: the ENOSPC and EDQUOT error names, English phrases, or two localized phrases.
     * Messages are lowercased with the root locale before matching. The walk stops after 32 links,
     * so a cyclic cause chain cannot loop forever.
     */
    public static boolean isNoSpaceError(Throwable error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 32; ++depth) {
            if (current instanceof StorageFullException) return true;
            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("enospc") || normalized.contains("edquot")
                    || normalized.contains("no space left")
                    || normalized.contains("disk full")
                    || normalized.contains("not enough space on the disk")
                    || normalized.contains("存储空间不足")
                    || normalized.contains("磁盘空间不足")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Converts dp to whole pixels by the display density, rounding to the nearest pixel. For
     * example, 48 dp at density 2.75 gives 132 px.
     */
    public static int dpToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Throws a StorageFullException unless the folder has room for the payload plus an 8 MiB
     * reserve. The addition saturates at Long.MAX_VALUE instead of overflowing. Example: a payload
     * of 3,637,536 bytes needs 3,637,536 + 8,388,608 = 12,026,144 usable bytes. A null or
     * non-directory destination is an IOException, a negative size is an IllegalArgumentException,
     * and negative usable space counts as zero.
     */
    public static void ensureFreeSpace(File destination, long payloadBytes) throws IOException {
        if (destination == null || !destination.isDirectory()) throw new IOException("保存目录不可用");
        if (payloadBytes < 0L) throw new IllegalArgumentException("payloadBytes must not be negative");
        long reserve = 8L * 1024L * 1024L;
        long required = payloadBytes > Long.MAX_VALUE - reserve
            ? Long.MAX_VALUE : payloadBytes + reserve;
        if (Math.max(0L, destination.getUsableSpace()) < required) {
            throw new StorageFullException(null);
        }
    }

    /**
     * Turns a plain I/O failure into a StorageFullException when its cause chain mentions no
     * space, or when the nearest existing ancestor of startDirectory has under 8 MiB usable.
     * Otherwise the original error is returned unchanged. The walk up the parents handles start
     * folders that were never created; when no ancestor exists, the space test is skipped.
     */
    public static IOException wrapStorageError(IOException error, File startDirectory) {
        if (error instanceof StorageFullException) return error;
        File location = startDirectory;
        while (location != null && !location.isDirectory()) location = location.getParentFile();
        long usableSpace = location == null ? -1L : location.getUsableSpace();
        return isNoSpaceError(error) || usableSpace >= 0L && usableSpace < 8L * 1024L * 1024L
            ? new StorageFullException(error) : error;
    }

    /**
     * Cancellation is signalled by the thread's interrupt flag. isInterrupted reads the flag
     * without clearing it, so later checks in the same export also see it.
     */
    public static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("导出已取消，本地照片和结果仍保留");
        }
    }

    /**
     * Adds file to output only after ensureInsideRoot accepts it under record and it is a
     * non-empty regular file not reached through a final symbolic link. A link, folder, missing
     * file or zero-byte file throws, with only the file name in the message.
     */
    public static void addRequiredFile(
            java.nio.file.Path record,
            java.util.ArrayList<java.nio.file.Path> output,
            java.nio.file.Path file) throws IOException {
        ensureInsideRoot(record, file);
        if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || java.nio.file.Files.size(file) == 0L) {
            throw new IOException("照片记录不完整，缺少文件：" + file.getFileName());
        }
        output.add(file);
    }

    /**
     * Stops the executor with interrupts and waits, in one-second steps, until every task has
     * ended. An interrupt during the wait is remembered rather than ending the loop, and it is
     * restored on the caller's thread once waiting is over. As a result, this call only returns
     * after the executor has terminated.
     */
    public static void shutdownAndAwait(ExecutorService executor) {
        executor.shutdownNow();
        boolean interrupted = false;
        try {
            while (!executor.isTerminated()) {
                try { executor.awaitTermination(1, TimeUnit.SECONDS); }
                catch (InterruptedException ignored) { interrupted = true; }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Snapshot of the Android build fields and supported ABIs, written into capture manifests,
     * measurement results and run manifests.
     */
    public static JSONObject deviceInfoJson() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("api_level", android.os.Build.VERSION.SDK_INT);
        device.put("release", android.os.Build.VERSION.RELEASE);
        device.put("manufacturer", android.os.Build.MANUFACTURER);
        device.put("brand", android.os.Build.BRAND);
        device.put("model", android.os.Build.MODEL);
        device.put("device", android.os.Build.DEVICE);
        JSONArray abis = new JSONArray();
        for (String abi : android.os.Build.SUPPORTED_ABIS) abis.put(abi);
        device.put("supported_abis", abis);
        return device;
    }

    /**
     * Writes the registration offsets and their provenance into an existing config object,
     * overwriting same-named keys that buildConfigJson set. The x and y values go under both the
     * registered-offset and the shift key names. The quick-alignment flag is always written as
     * false.
     */
    public static void putAlignmentFields(
            JSONObject object, DepthRegistrationResult registration) throws JSONException {
        object.put("registered_depth_to_rgb_pixel_offset_x", registration.offsetX);
        object.put("registered_depth_to_rgb_pixel_offset_y", registration.offsetY);
        object.put("rgb_to_depth_pixel_shift_x", registration.offsetX);
        object.put("rgb_to_depth_pixel_shift_y", registration.offsetY);
        object.put("rgb_depth_alignment_provenance", registration.provenance);
        object.put("alignment_numerical_profile_provenance", registration.message);
        object.put("known_camera_residual", registration.matched);
        object.put("quick_alignment_metric_calibration", false);
    }

    /**
     * Accepts path only if it lies strictly below root, judged three ways: lexically after
     * normalising, by canonical paths, and component by component. Root must already be absolute
     * and normalised, since it is compared as given. The last pass walks each name from root
     * toward the path and rejects any symbolic link. It also rejects any component whose canonical
     * form differs from the canonical root joined with the same relative names. The root itself is
     * rejected.
     */
    public static void ensureInsideRoot(java.nio.file.Path root, java.nio.file.Path path) throws IOException {
        java.nio.file.Path normalizedPath = path.toAbsolutePath().normalize();
        if (normalizedPath.equals(root) || !normalizedPath.startsWith(root)) {
            throw new IOException("导出路径超出本应用记录目录");
        }
        java.nio.file.Path canonicalRoot = root.toFile().getCanonicalFile().toPath();
        java.nio.file.Path canonicalPath = normalizedPath.toFile().getCanonicalFile().toPath();
        if (canonicalPath.equals(canonicalRoot) || !canonicalPath.startsWith(canonicalRoot)) {
            throw new IOException("导出路径超出本应用记录目录");
        }
        java.nio.file.Path cursor = root;
        for (java.nio.file.Path name : root.relativize(normalizedPath)) {
            cursor = cursor.resolve(name);
            if (java.nio.file.Files.isSymbolicLink(cursor)) {
                throw new IOException("记录中包含符号链接，已停止导出");
            }
            java.nio.file.Path canonicalCursor = cursor.toFile().getCanonicalFile().toPath();
            java.nio.file.Path expectedCursor = canonicalRoot.resolve(root.relativize(cursor)).normalize();
            if (!canonicalCursor.equals(expectedCursor)) {
                throw new IOException("记录路径发生重定向，已停止导出");
            }
        }
    }

    /**
     * Converts a measurement result into the trial presentation used by the report and the UI.
     * Geometry counts as visible only with a cuboid and positive finite length, width, height and
     * volume; otherwise a single geometry reason is returned at once. Reason codes are then
     * collected into an insertion-ordered set, so duplicates across arrays appear once and keep
     * their first-seen order.
     */
    public static ReferenceInfo buildQualityAssessment(MeasurementResult state) {
        boolean visible = state.hasCuboid
            && isPositiveFinite(state.lengthMm)
            && isPositiveFinite(state.widthMm)
            && isPositiveFinite(state.heightMm)
            && isPositiveFinite(state.volumeL);
        if (!visible) {
            return new ReferenceInfo(false, false, state.level,
                Collections.singletonList("geometry_missing_or_invalid"),
                "这次没有算出有效的参考尺寸，请重新框选或拍摄；不用于计费。");
        }
        LinkedHashSet<String> references = new LinkedHashSet<>();
        if (state.json != null && !state.json.trim().isEmpty()) {
            try {
                // The quality_gate's own level must match the result's level. A missing or
                // non-string level reads as empty, so it never matches a non-empty result level.
                JSONObject qualityGate = new JSONObject(state.json).getJSONObject("quality_gate");
                if (state.level == null || !state.level.equals(qualityGate.optString("level", ""))) {
                    references.add("quality_evidence_invalid");
                }
                // Each of these five arrays must be present; addReasonStrings marks the evidence
                // invalid for a missing key or for a blank or non-string entry. A JSON parse
                // failure or a missing quality_gate object is caught below and also marks the
                // evidence invalid.
                for (String key : new String[] {
                        "reason_codes",
                        "hard_fail_reasons",
                        "retry_reasons",
                        "warning_reasons",
                        "device_reasons"
                }) {
                    addReasonStrings(qualityGate, key, references);
                }
            } catch (JSONException | IllegalArgumentException ignored) {
                references.add("quality_evidence_invalid");
            }
        } else {
            references.add("quality_evidence_unavailable");
        }
        if (!state.released) references.add("source_geometry_not_accepted");
        // Levels outside these four known values add their own reason. A null level fails all four
        // comparisons and lands here too.
        if (!"accepted".equals(state.level)
                && !"accepted_with_warning".equals(state.level)
                && !"retry_required".equals(state.level)
                && !"rejected".equals(state.level)) {
            references.add("source_quality_not_supported");
        }
        // Review is needed unless the level is exactly accepted, the geometry was released and no
        // reason was collected. Example: level accepted, released true, and a quality gate with
        // level accepted and five empty arrays give an empty set, so the trial note is used. An
        // empty json instead adds quality_evidence_unavailable and selects the
        // incomplete-information note.
        boolean reference = !"accepted".equals(state.level) || !state.released
            || !references.isEmpty();
        String note;
        // The note uses the first matching group in this order: ground plane, temporal motion,
        // containment, missing evidence, then a generic check. The appended suffix marks every
        // such note as reference only and not for billing.
        if (reference) {
            if (references.contains("ground_plane_cuts_through_target")
                    || references.contains("ground_and_object_plane_orientation_unresolved")) {
                note = "底面或高度可能不准，请重点核对";
            } else if (references.contains("burst_contains_one_gross_motion_transition")
                    || references.contains("burst_contains_multiple_gross_motion_transitions")
                    || references.contains("target_temporal_evidence_severely_unstable")) {
                note = "深度数据有波动，建议保持相机和物体稳定后再拍一组核对";
            } else if (references.contains("cuboid_does_not_contain_target_evidence")
                    || references.contains("continuous_protected_protrusion_not_contained")
                    || references.contains("cuboid_containment_needs_recapture")) {
                note = "参考框可能没有包住全部物体，请检查边缘和突出部位";
            } else if (references.contains("quality_evidence_invalid")
                    || references.contains("quality_evidence_unavailable")) {
                note = "本次检查信息不完整，请核对结果";
            } else {
                note = "请核对物体边界和尺寸";
            }
            note += "。仅供参考，不用于计费。";
        } else {
            note = "以下为试用参考尺寸，请核对物体边界；设备精度待验证，不用于计费。";
        }
        // Copied into a list so the returned reasons keep the set's insertion order.
        ArrayList<String> stableReferences = new ArrayList<>(references);
        return new ReferenceInfo(true, reference, state.level, stableReferences, note);
    }

    /**
     * Builds the result.json body for one measurement run from the result state, the quality
     * assessment and the capture frames. Fixed flags mark the output as unvalidated and not
     * production-accepted, whatever the algorithm reported. Alignment offsets come from
     * alignmentFor over the reference frame; saveMeasurementRun later overwrites several of these
     * keys with the values stored in the capture manifest. Non-finite numeric results are written
     * as JSON null through putFiniteDouble.
     */
    public static JSONObject buildMeasurementJson(
            Context context,
            java.util.List<DepthFrame> frames,
            MeasurementResult state,
            boolean hardwareD2cEnabled,
            String rgbCameraId,
            String deviceSerial,
            double durationMs) throws JSONException {
        JSONObject root = new JSONObject();
        ReferenceInfo quality = buildQualityAssessment(state);
        int diagnosticFrameCount = frames == null ? 0 : frames.size();
        root.put("created_at_epoch_ms", System.currentTimeMillis());
        root.put("status", "diagnostic_unvalidated");
        root.put("algorithm_baseline", "windows-cpp-core-v6");
        root.put("algorithm_baseline_short", "windows-v6");
        // A lookup failure of any kind leaves the version as unknown rather than failing the
        // report.
        String appVersion = "unknown";
        try {
            appVersion = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) { }
        root.put("app_version", appVersion);
        root.put("package_name", context.getPackageName());
        root.put("android_runtime", deviceInfoJson());
        root.put("device_serial", deviceSerial == null ? "" : deviceSerial);
        root.put("camera_edition", "ordinary_astra_pro_v1");
        root.put("rgb_camera_id", rgbCameraId == null ? "" : rgbCameraId);
        String measurementLabel = state.diagnosisNote;
        String geometryMethod = state.fitMode;
        FrameRect boundingBox = state.roi;
        root.put("measurement_label", measurementLabel);
        root.put("production_measurement_accepted", false);
        root.put("formal_eligible", false);
        root.put("algorithm_formal_eligible", state.formalEligible);
        root.put("quality_level", state.level);
        root.put("quality_reason_codes", new JSONArray(state.reasonCodes));
        JSONObject trialQuality = new JSONObject();
        trialQuality.put("profile", "trial_reference_v2_show_computed");
        trialQuality.put("source_quality_level", quality.source);
        trialQuality.put("state", quality.status);
        trialQuality.put("geometry_visible", quality.isReference);
        trialQuality.put("review_required", quality.needsReview);
        trialQuality.put("formal_eligible", false);
        trialQuality.put("geometry_unchanged", true);
        trialQuality.put("reason_codes", new JSONArray(quality.references));
        trialQuality.put("notice", quality.detail);
        root.put("trial_presentation", trialQuality);
        root.put("formal_eligibility_suppressed_reason", "fallback_calibration_unvalidated");
        root.put("diagnostic_geometry_accepted", state.released);
        root.put("compute_duration_ms", durationMs);
        root.put("computed", state.hasCuboid);
        root.put("error", state.reason);
        root.put("hardware_d2c_enabled", hardwareD2cEnabled);
        root.put("rgb_intrinsics_available", false);
        root.put("rgb_depth_hardware_synchronized", false);
        root.put("depth_mirroring_enabled", false);
        root.put("calibration_mode", "fallback_unverified");
        root.put("fallback_depth_intrinsics", fallbackIntrinsics());
        root.put("depth_intrinsics_provenance", "nominal_fov_estimate_unverified");
        DepthRegistrationResult registration = alignmentFor(deviceSerial, hardwareD2cEnabled, frames);
        int offsetY = registration.offsetY;
        int offsetX = registration.offsetX;
        root.put("registered_depth_to_rgb_pixel_offset_x", offsetX);
        root.put("registered_depth_to_rgb_pixel_offset_y", offsetY);
        root.put("rgb_to_depth_pixel_shift_x", offsetX);
        root.put("rgb_to_depth_pixel_shift_y", offsetY);
        root.put("rgb_depth_alignment_provenance", registration.message);
        root.put("known_camera_residual", registration.matched);
        root.put("rgb_depth_alignment_model", hardwareD2cEnabled
            ? "registered_depth_plus_device_residual_v2"
            : "unregistered_depth_rgb_alignment_unavailable");
        // The depth ROI object is written only when the result carries a bounding box; otherwise
        // the key is absent.
        if (boundingBox != null) {
            JSONObject depthRoi = new JSONObject();
            depthRoi.put("left", boundingBox.left);
            depthRoi.put("top", boundingBox.top);
            depthRoi.put("right", boundingBox.right);
            depthRoi.put("bottom", boundingBox.bottom);
            root.put("depth_roi", depthRoi);
        }
        root.put("seed_x", state.centerX);
        root.put("seed_y", state.centerY);
        root.put("seed_depth_mm", state.seedDepthMm);
        root.put("selected_pixels", state.connectedPoints);
        root.put("geometry_method", geometryMethod);
        root.put("geometry_class", state.geometryClass);
        root.put("volume_semantics", state.unitLabel);
        root.put("true_shape_volume_computed", false);
        // The source label depends only on whether the geometry method name starts with
        // two_visible_planes.
        root.put("algorithm_source", geometryMethod.startsWith("two_visible_planes")
            ? "android_java_two_visible_planes_port"
            : "shared_windows_fullscene_python");
        root.put("first_plane_support", state.planeSupport0);
        root.put("second_plane_support", state.planeSupport1);
        putFiniteDouble(root, "plane_angle_deg", state.pairAngleDeg);
        putFiniteDouble(root, "seed_plane_residual_mm", state.unmeasuredRatio);
        putFiniteDouble(root, "stable_pixel_ratio", state.highConfidence);
        putFiniteDouble(root, "temporal_spread_p95_mm", state.depthSpreadMm);
        putFiniteDouble(root, "pairing_p95_ms", state.pairingP95Ms);
        putFiniteDouble(root, "length_mm", state.lengthMm);
        putFiniteDouble(root, "width_mm", state.widthMm);
        putFiniteDouble(root, "height_mm", state.heightMm);
        putFiniteDouble(root, "volume_liters", state.volumeL);
        root.put("warnings", new JSONArray(state.notes));
        root.put("frame_count", diagnosticFrameCount);
        root.put("depth_format", "640x480 uint16 little-endian millimetres");
        return root;
    }

    /**
     * Fixed description of the depth stream, pairing rules and alignment for the capture
     * manifest's config block. warmupPairs is recorded as given. saveCaptureRecord overwrites the
     * alignment keys afterwards through putAlignmentFields.
     */
    public static JSONObject buildConfigJson(
            boolean hardwareD2cEnabled,
            String deviceSerial,
            java.util.List<DepthFrame> frames,
            int warmupPairs) throws JSONException {
        JSONObject config = new JSONObject();
        DepthRegistrationResult registration = alignmentFor(deviceSerial, hardwareD2cEnabled, frames);
        config.put("width", RAW_WIDTH);
        config.put("camera_edition", "ordinary_astra_pro_v1");
        config.put("height", RAW_HEIGHT);
        config.put("depth_unit", "mm");
        config.put("depth_encoding", "uint16_le");
        config.put("intrinsics", fallbackIntrinsics());
        config.put("calibration_mode", "fallback_unverified");
        config.put("rgb_intrinsics_available", false);
        config.put("depth_intrinsics_provenance", "nominal_fov_estimate_unverified");
        config.put("rgb_depth_hardware_synchronized", false);
        config.put("hardware_d2c_enabled", hardwareD2cEnabled);
        config.put("depth_mirroring_enabled", false);
        config.put("capture_start_policy", "immediate_with_discarded_warmup_pairs");
        config.put("capture_warmup_pairs_discarded", warmupPairs);
        config.put("capture_warmup_policy", "adaptive_preclick_stability_2_or_6_v1");
        config.put("rgb_depth_pair_max_delta_ms", 22.0);
        config.put("rgb_pair_lookahead_ms", 45.0);
        config.put("rgb_depth_pairing_policy", "wait_for_future_then_nearest_unique");
        int offsetY = registration.offsetY;
        int offsetX = registration.offsetX;
        config.put("registered_depth_to_rgb_pixel_offset_x", offsetX);
        config.put("registered_depth_to_rgb_pixel_offset_y", offsetY);
        config.put("rgb_to_depth_pixel_shift_x", offsetX);
        config.put("rgb_to_depth_pixel_shift_y", offsetY);
        config.put("rgb_depth_alignment_provenance", registration.message);
        config.put("known_camera_residual", registration.matched);
        config.put("rgb_depth_alignment_model", hardwareD2cEnabled
            ? "registered_depth_plus_device_residual_v2"
            : "unregistered_depth_rgb_alignment_unavailable");
        config.put("geometry_repair_profile", "alpha13_surface_consensus_outer_top_v1");
        return config;
    }

    /**
     * Registration for the capture. With at least three frames and a non-null frame at
     * REFERENCE_FRAME, that frame's mirroring flag and orientation profile are passed to
     * DepthRegistrationResult.resolve; otherwise only the serial and the D2C flag are used.
     */
    public static DepthRegistrationResult alignmentFor(
            String deviceSerial,
            boolean hardwareD2cEnabled,
            java.util.List<DepthFrame> frames) {
        if (frames == null || frames.size() <= REFERENCE_FRAME || frames.get(REFERENCE_FRAME) == null) {
            return DepthRegistrationResult.forSerial(deviceSerial, hardwareD2cEnabled);
        }
        DepthFrame referenceFrame = frames.get(REFERENCE_FRAME);
        return DepthRegistrationResult.resolve(deviceSerial, hardwareD2cEnabled,
            referenceFrame.rgbSourceMirrored, referenceFrame.rgbOrientationProfile);
    }

    /**
     * Each frame must hold exactly 640 * 480 = 307,200 depth samples and a JPEG longer than four
     * bytes. The index in the message is zero-based.
     */
    public static void validateDepthFrame(DepthFrame frame, int index) {
        if (frame == null || frame.depthMm == null || frame.depthMm.length != RAW_WIDTH * RAW_HEIGHT) {
            throw new IllegalArgumentException("第 " + index + " 帧深度尺寸不是 640x480");
        }
        if (frame.rgbJpeg == null || frame.rgbJpeg.length <= 4) {
            throw new IllegalArgumentException("第 " + index + " 帧缺少有效 RGB JPEG");
        }
    }

    /**
     * Per-frame manifest entry holding file names, timestamps and orientation data. The pairing
     * delta becomes JSON null when either host timestamp is missing.
     */
    public static JSONObject depthFrameJson(
            DepthFrame frame, int index, String depthFile, String rgbFile) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("index", index);
        value.put("depth_file", depthFile);
        value.put("rgb_file", rgbFile);
        value.put("depth_host_timestamp_ns", frame.depthHostTimestampNs);
        value.put("depth_sensor_timestamp", frame.depthSensorTimestamp);
        value.put("depth_frame_index", frame.depthFrameIndex);
        value.put("rgb_host_timestamp_ns", frame.rgbHostTimestampNs);
        value.put("rgb_sensor_timestamp", frame.rgbSensorTimestamp);
        value.put("rgb_source_mirrored", frame.rgbSourceMirrored);
        value.put("rgb_orientation_profile", frame.rgbOrientationProfile);
        double pairingDelta = pairingDeltaMs(frame);
        value.put("pairing_delta_ms", Double.isFinite(pairingDelta)
            ? pairingDelta
            : JSONObject.NULL);
        return value;
    }

    /**
     * Absolute gap between the depth and RGB host timestamps in milliseconds, or NaN if either
     * timestamp is zero or negative. Example: 1,000,000,000 ns and 1,012,000,000 ns give 12.0 ms.
     */
    public static double pairingDeltaMs(DepthFrame frame) {
        return frame.depthHostTimestampNs > 0L && frame.rgbHostTimestampNs > 0L
            ? Math.abs(frame.depthHostTimestampNs - frame.rgbHostTimestampNs) / 1_000_000.0
            : Double.NaN;
    }

    /**
     * Nominal pinhole values written wherever real intrinsics are unavailable. The principal point
     * 320, 240 is the centre of the 640 by 480 grid.
     */
    public static JSONObject fallbackIntrinsics() throws JSONException {
        JSONObject value = new JSONObject();
        value.put("fx", 570.342166);
        value.put("fy", 570.341947);
        value.put("cx", 320.0d);
        value.put("cy", 240.0d);
        return value;
    }

    /**
     * org.json rejects NaN and infinite doubles in put, so those values are stored as JSON null
     * instead.
     */
    public static void putFiniteDouble(JSONObject object, String key, double value) throws JSONException {
        object.put(key, Double.isFinite(value) ? value : JSONObject.NULL);
    }

    public static boolean isPositiveFinite(double value) {
        return Double.isFinite(value) && value > 0.0d;
    }

    /**
     * Adds every non-blank string of the named array to references. A missing or non-array value,
     * or any blank or non-string element, adds quality_evidence_invalid, only once because of the
     * set. Valid entries are still taken.
     */
    public static void addReasonStrings(
            JSONObject value,
            String key,
            LinkedHashSet<String> references) {
        Object entries = value.opt(key);
        if (!(entries instanceof JSONArray)) {
            references.add("quality_evidence_invalid");
            return;
        }
        JSONArray array = (JSONArray) entries;
        for (int index = 0; index < array.length(); ++index) {
            Object item = array.opt(index);
            if (item instanceof String && !((String) item).trim().isEmpty()) {
                references.add((String) item);
            } else {
                references.add("quality_evidence_invalid");
            }
        }
    }

    /**
     * Persists one five-frame capture as measurements/yyyyMMdd/<32 hex>/ under the external files
     * area, or under internal files when no external directory is available. Frames are validated
     * and the free-space need computed before anything is written: 65,536 bytes plus, per frame,
     * 614,400 depth bytes and the JPEG length. Each frame's little-endian depth file and JPEG are
     * written durably into a dot-prefixed temporary folder, with their SHA-256 digests, followed
     * by the manifest. A single rename then publishes the folder; any failure after the temporary
     * folder exists removes it and rethrows.
     */
    public static CaptureRecord saveCaptureRecord(
            Context androidContext,
            java.util.List<DepthFrame> capturedFrames,
            boolean hardwareD2cEnabled,
            String rgbCameraId,
            String deviceSerial,
            int warmupPairs,
            DepthRegistrationResult registration) throws IOException, JSONException {
        if (capturedFrames == null || capturedFrames.size() != CAPTURE_FRAMES) {
            throw new IllegalArgumentException("原始捕获必须恰好包含五帧");
        }
        long createdAt = System.currentTimeMillis();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(createdAt));
        File measurementsRoot = androidContext.getExternalFilesDir("measurements");
        if (measurementsRoot == null) {
            measurementsRoot = new File(androidContext.getFilesDir(), "measurements");
        }
        ensureDirectory(measurementsRoot, "无法创建测量目录：");
        File root = new File(measurementsRoot, day);
        ensureDirectory(root, "无法创建捕获日期目录：");
        synchronized (LOCK) {
            long requiredBytes = HEADER_BYTES;
            for (int index = 0; index < capturedFrames.size(); ++index) {
                DepthFrame frame = capturedFrames.get(index);
                validateDepthFrame(frame, index);
                requiredBytes += frame.depthMm.length * 2L + frame.rgbJpeg.length;
            }
            ensureFreeSpace(root, requiredBytes);
            // The label is a UUID with its dashes removed: 32 lowercase hex digits, the
            // folder-name shape resolveCaptureRecord later demands.
            String label = java.util.UUID.randomUUID().toString().replace("-", "");
            File finalDirectory = new File(root, label);
            File temporaryDirectory = new File(root, "." + label + ".tmp");
            // An existing final folder or a failed mkdir both abort. mkdir also fails if the
            // temporary name already exists, so a second save cannot reuse an existing temporary
            // folder.
            if (finalDirectory.exists() || !temporaryDirectory.mkdir()) {
                throw wrapStorageError(
                    new IOException("无法创建捕获临时目录：" + temporaryDirectory), root);
            }
            try {
                JSONArray depthSequences = new JSONArray();
                JSONArray depthDeviceSequences = new JSONArray();
                JSONArray rgbSequences = new JSONArray();
                JSONArray depthSensorTimestamps = new JSONArray();
                JSONArray rgbSensorTimestamps = new JSONArray();
                JSONArray syncDeltas = new JSONArray();
                JSONArray frameValues = new JSONArray();
                JSONArray rawFiles = new JSONArray();
                JSONObject hashes = new JSONObject();
                for (int index = 0; index < capturedFrames.size(); ++index) {
                    DepthFrame frame = capturedFrames.get(index);
                    validateDepthFrame(frame, index);
                    String depthFile = "depth_" + index + ".bin";
                    String rgbFile = "rgb_" + index + ".jpg";
                    // Two bytes per sample in little-endian order. The short buffer view writes
                    // through to the same backing array, so depthPayload holds all 614,400 bytes
                    // after the put.
                    ByteBuffer depthBytes = ByteBuffer
                        .allocate(frame.depthMm.length * Short.BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN);
                    depthBytes.asShortBuffer().put(frame.depthMm);
                    byte[] depthPayload = depthBytes.array();
                    writeFileDurably(new File(temporaryDirectory, depthFile), depthPayload);
                    writeFileDurably(new File(temporaryDirectory, rgbFile), frame.rgbJpeg);
                    MessageDigest depthDigester;
                    try { depthDigester = MessageDigest.getInstance("SHA-256"); }
                    catch (NoSuchAlgorithmException missing) { throw new AssertionError("Android 缺少 SHA-256", missing); }
                    String depthDigest = toHex(depthDigester.digest(depthPayload));
                    MessageDigest rgbDigester;
                    try { rgbDigester = MessageDigest.getInstance("SHA-256"); }
                    catch (NoSuchAlgorithmException missing) { throw new AssertionError("Android 缺少 SHA-256", missing); }
                    String rgbDigest = toHex(rgbDigester.digest(frame.rgbJpeg));
                    hashes.put(depthFile, depthDigest);
                    hashes.put(rgbFile, rgbDigest);
                    rawFiles.put(fileEntry(depthFile, "depth_u16le_mm", depthPayload.length, depthDigest));
                    rawFiles.put(fileEntry(rgbFile, "rgb_jpeg", frame.rgbJpeg.length, rgbDigest));
                    double delta = pairingDeltaMs(frame);
                    JSONObject frameJson = depthFrameJson(frame, index, depthFile, rgbFile);
                    frameJson.put("depth_sha256", depthDigest);
                    frameJson.put("rgb_sha256", rgbDigest);
                    frameJson.put("depth_size_bytes", depthPayload.length);
                    frameJson.put("rgb_size_bytes", frame.rgbJpeg.length);
                    frameValues.put(frameJson);
                    // Manifest sequence numbers are one-based, while frame indices and file names
                    // stay zero-based. The device's own depth frame counter is kept separately.
                    depthSequences.put(index + 1);
                    depthDeviceSequences.put(frame.depthFrameIndex);
                    rgbSequences.put(index + 1);
                    depthSensorTimestamps.put(frame.depthSensorTimestamp);
                    rgbSensorTimestamps.put(frame.rgbSensorTimestamp);
                    syncDeltas.put(Double.isFinite(delta) ? delta : JSONObject.NULL);
                }
                JSONObject manifest = new JSONObject();
                manifest.put("schema", "astra_android_capture_v2");
                manifest.put("schema_version", 2);
                manifest.put("status", "diagnostic_unvalidated");
                manifest.put("capture_state", "captured");
                manifest.put("capture_id", label);
                manifest.put("created_at_epoch_ms", createdAt);
                manifest.put("created_at_local", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(createdAt)));
                manifest.put("frame_count", capturedFrames.size());
                manifest.put("expected_frame_count", CAPTURE_FRAMES);
                manifest.put("reference_frame_index", REFERENCE_FRAME);
                manifest.put("fusion_policy", "temporal_median_quorum_3_of_5");
                manifest.put("algorithm_baseline", "windows-cpp-core-v6");
                manifest.put("algorithm_baseline_short", "windows-v6");
                String appVersion = "unknown";
                try {
                    appVersion = androidContext.getPackageManager()
                        .getPackageInfo(androidContext.getPackageName(), 0).versionName;
                } catch (Throwable ignored) { }
                manifest.put("app_version", appVersion);
                manifest.put("package_name", androidContext.getPackageName());
                manifest.put("device_serial", deviceSerial == null ? "" : deviceSerial);
                manifest.put("rgb_camera_id", rgbCameraId == null ? "" : rgbCameraId);
                manifest.put("hardware_d2c_enabled", hardwareD2cEnabled);
                manifest.put("rgb_intrinsics_available", false);
                manifest.put("rgb_depth_hardware_synchronized", false);
                manifest.put("depth_mirroring_enabled", false);
                manifest.put("rgb_storage_orientation", "raw_source_unchanged");
                // Mirroring and orientation are taken from the reference frame only and recorded
                // for the whole capture.
                manifest.put("rgb_source_mirrored",
                    capturedFrames.get(REFERENCE_FRAME).rgbSourceMirrored);
                manifest.put("rgb_display_normalization",
                    capturedFrames.get(REFERENCE_FRAME).rgbSourceMirrored ? "horizontal_flip" : "none");
                manifest.put("rgb_orientation_profile",
                    capturedFrames.get(REFERENCE_FRAME).rgbOrientationProfile);
                manifest.put("roi_coordinate_space", "canonical_unmirrored_rgb");
                manifest.put("calibration_mode", "fallback_unverified");
                manifest.put("production_measurement_accepted", false);
                manifest.put("width", RAW_WIDTH);
                manifest.put("height", RAW_HEIGHT);
                manifest.put("depth_encoding", "uint16_le_mm");
                manifest.put("android_runtime", deviceInfoJson());
                // buildConfigJson fills the config with alignment keys first; putAlignmentFields
                // then replaces them with the registration passed by the caller, so the manifest
                // records the caller's registration.
                manifest.put("config", buildConfigJson(hardwareD2cEnabled, deviceSerial, capturedFrames, warmupPairs));
                putAlignmentFields(manifest.getJSONObject("config"), registration);
                manifest.put("depth_sequences", depthSequences);
                manifest.put("depth_device_sequences", depthDeviceSequences);
                manifest.put("rgb_sequences", rgbSequences);
                manifest.put("depth_sensor_timestamps", depthSensorTimestamps);
                manifest.put("rgb_sensor_timestamps", rgbSensorTimestamps);
                manifest.put("rgb_depth_sync_deltas_ms", syncDeltas);
                manifest.put("frames", frameValues);
                manifest.put("raw_files", rawFiles);
                manifest.put("content_hashes_sha256", hashes);
                // The manifest is written last, after every frame file and its digest are on disk,
                // and only then is the folder renamed.
                writeFileDurably(new File(temporaryDirectory, "capture_manifest.json"),
                    manifest.toString(2).getBytes(StandardCharsets.UTF_8));
                // Until this rename succeeds, the data lives only under the dot-prefixed name,
                // which the 32-hex pattern in resolveCaptureRecord never accepts.
                if (!temporaryDirectory.renameTo(finalDirectory)) {
                    throw wrapStorageError(
                        new IOException("无法提交捕获目录：" + finalDirectory), root);
                }
                return new CaptureRecord(label, finalDirectory, createdAt);
            } catch (Exception error) {
                deleteTempTree(temporaryDirectory);
                throw error;
            }
        }
    }

    /**
     * Validates that a folder is a committed capture directly at root/<8 digits>/<32 lowercase
     * hex> and returns its record. The manifest must name the same capture ID, a captured state
     * and five frames. Its epoch time must be an integral JSON number that matches the strictly
     * parsed local time, and that local time's date must equal the folder's date name. All ten
     * frame files must then exist as non-empty regular files. Missing JSON fields become
     * IOException.
     */
    public static CaptureRecord resolveCaptureRecord(File measurementsRoot, File captureDirectory) throws IOException {
        if (captureDirectory == null || !captureDirectory.isAbsolute()) {
            throw new IOException("照片记录路径无效");
        }
        checkCancelled();
        java.nio.file.Path root = measurementsRoot.toPath().toAbsolutePath().normalize();
        java.nio.file.Path capture = captureDirectory.toPath().normalize();
        ensureInsideRoot(root, capture);
        java.nio.file.Path relative = root.relativize(capture);
        if (relative.getNameCount() != 2
                || !relative.getName(0).toString().matches("[0-9]{8}")
                || !relative.getName(1).toString().matches("[0-9a-f]{32}")
                || !java.nio.file.Files.isDirectory(capture, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("照片记录不是完整的日期/记录目录");
        }
        String capturedId = relative.getName(1).toString();
        JSONObject manifest = readManifestJson(root, capture.resolve("capture_manifest.json"));
        try {
            if (!"astra_android_capture_v2".equals(manifest.getString("schema"))
                    || !"captured".equals(manifest.getString("capture_state"))
                    || !capturedId.equals(manifest.getString("capture_id"))
                    || manifest.getInt("frame_count") != CAPTURE_FRAMES
                    || manifest.getInt("expected_frame_count") != CAPTURE_FRAMES) {
                throw new IOException("照片记录清单与目录不一致");
            }
            Object created = manifest.get("created_at_epoch_ms");
            // Only Integer or Long values are accepted, so a time written as a fractional or
            // string value is rejected.
            if (!(created instanceof Long) && !(created instanceof Integer)) {
                throw new IOException("照片记录时间无效");
            }
            long capturedCreatedAt = ((Number) created).longValue();
            String localCreatedAt = manifest.getString("created_at_local");
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
            parser.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date parsed = parser.parse(localCreatedAt, position);
            // The parse must consume the whole string and give the same instant. The first ten
            // characters are the yyyy-MM-dd part, which, with dashes removed, must equal the
            // eight-digit folder name.
            if (capturedCreatedAt <= 0L || parsed == null
                    || position.getIndex() != localCreatedAt.length()
                    || parsed.getTime() != capturedCreatedAt
                    || localCreatedAt.length() < 10
                    || !localCreatedAt.substring(0, 10).replace("-", "")
                        .equals(relative.getName(0).toString())) {
                throw new IOException("照片记录时间与日期目录不一致");
            }
            // This list only serves the checks in addRequiredFile; the returned record does not
            // carry it.
            java.util.ArrayList<java.nio.file.Path> requiredFiles = new java.util.ArrayList<>();
            for (int index = 0; index < CAPTURE_FRAMES; ++index) {
                addRequiredFile(root, requiredFiles, capture.resolve("depth_" + index + ".bin"));
                addRequiredFile(root, requiredFiles, capture.resolve("rgb_" + index + ".jpg"));
            }
            return new CaptureRecord(capturedId, capture.toFile(), capturedCreatedAt);
        } catch (JSONException error) {
            throw new IOException("照片记录清单不完整", error);
        }
    }

    /**
     * Re-opens a capture from a stored absolute path. It tries the external measurements root and
     * then the internal one, using the first root whose normalised path is a prefix of the stored
     * path. Checked exceptions from resolution are rethrown through sneakyThrow, so callers can
     * receive an IOException even though none is declared.
     */
    public static CaptureRecord restoreCaptureRecord(Context androidContext, String savedDirectory) {
        try {
            if (androidContext == null || savedDirectory == null || savedDirectory.isEmpty()) {
                throw new IOException("没有可恢复的照片记录");
            }
            File persisted = new File(savedDirectory);
            if (!persisted.isAbsolute()) throw new IOException("照片记录必须使用绝对路径");
            synchronized (LOCK) {
                File external = androidContext.getExternalFilesDir("measurements");
                File[] candidateRoots = new File[] {
                    external,
                    new File(androidContext.getFilesDir(), "measurements")
                };
                for (File root : candidateRoots) {
                    if (root != null && persisted.toPath().toAbsolutePath().normalize()
                            .startsWith(root.toPath().toAbsolutePath().normalize())) {
                        CaptureRecord capture = resolveCaptureRecord(root, persisted);
                        return new CaptureRecord(capture.label, capture.file, capture.createdAt);
                    }
                }
                throw new IOException("照片记录不在本应用保存目录中");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Stores one measurement result as capture/run_NNNN/ next to an already committed capture. The
     * run number is the first unused four-digit serial: with run_0001 and run_0002 present, it
     * becomes run_0003. Files go into a dot-prefixed temporary folder with a random suffix, in
     * this order: the optional fullscene_result.json, result.json, then run_manifest.json. One
     * rename then publishes the run; on failure the temporary folder is deleted and the error
     * rethrown.
     */
    public static File saveMeasurementRun(
            Context androidContext,
            CaptureRecord capture,
            java.util.List<DepthFrame> frames,
            MeasurementResult state,
            boolean hardwareD2cEnabled,
            String rgbCameraId,
            String deviceSerial,
            double durationMs) throws IOException, JSONException {
        if (capture == null) {
            throw new IllegalArgumentException("context、capture 和 result 不能为空");
        }
        File capturedDirectory = capture.file;
        File manifest = new File(capturedDirectory, "capture_manifest.json");
        if (!capturedDirectory.isDirectory() || !manifest.isFile()) {
            throw new IOException("捕获尚未完整提交：" + capturedDirectory);
        }
        synchronized (LOCK) {
            String fullsceneJson = state.json;
            byte[] fullscenePayload = fullsceneJson == null
                ? new byte[0] : fullsceneJson.getBytes(StandardCharsets.UTF_8);
            // The space check covers the fullscene payload plus 64 KiB for the result and manifest
            // files.
            ensureFreeSpace(capturedDirectory, fullscenePayload.length + HEADER_BYTES);
            int serial = 1;
            while (new File(capturedDirectory, String.format(Locale.US, "run_%04d", serial)).exists()) ++serial;
            String runLabel = String.format(Locale.US, "run_%04d", serial);
            File finalDirectory = new File(capturedDirectory, runLabel);
            File temporaryDirectory = new File(capturedDirectory, "." + runLabel + ".tmp-"
                + java.util.UUID.randomUUID().toString().replace("-", ""));
            if (!temporaryDirectory.mkdir()) {
                throw wrapStorageError(
                    new IOException("无法创建测量运行临时目录：" + temporaryDirectory), capturedDirectory);
            }
            try {
                long createdAt = System.currentTimeMillis();
                JSONObject resultManifest = buildMeasurementJson(
                    androidContext,
                    frames,
                    state,
                    hardwareD2cEnabled,
                    rgbCameraId,
                    deviceSerial,
                    durationMs);
                // The capture manifest on disk supplies these alignment keys, replacing the values
                // buildMeasurementJson derived, so the run records the alignment the capture was
                // saved with. Keys absent there keep the computed values.
                JSONObject sourceManifest = new JSONObject(new String(
                    java.nio.file.Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
                JSONObject sourceConfig = sourceManifest.getJSONObject("config");
                for (String key : new String[] {
                        "registered_depth_to_rgb_pixel_offset_x",
                        "registered_depth_to_rgb_pixel_offset_y",
                        "rgb_to_depth_pixel_shift_x",
                        "rgb_to_depth_pixel_shift_y",
                        "rgb_depth_alignment_provenance",
                        "known_camera_residual",
                        "alignment_numerical_profile_provenance",
                        "quick_alignment_metric_calibration"
                }) {
                    if (sourceConfig.has(key)) resultManifest.put(key, sourceConfig.get(key));
                }
                resultManifest.put("schema", "astra_android_measurement_run_v2");
                resultManifest.put("schema_version", 2);
                resultManifest.put("status", "diagnostic_unvalidated");
                resultManifest.put("capture_id", capture.label);
                resultManifest.put("run_id", runLabel);
                resultManifest.put("capture_created_at_epoch_ms", capture.createdAt);
                resultManifest.put("created_at_epoch_ms", createdAt);
                resultManifest.put("created_at_local", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(createdAt)));
                resultManifest.put("capture_manifest_file", "../capture_manifest.json");
                // Both result.json and run_manifest.json carry the capture manifest's digest,
                // which ties the run to the exact manifest bytes it refers to.
                String captureHash = sha256OfFile(manifest);
                resultManifest.put("capture_manifest_sha256", captureHash);
                JSONArray artifacts = new JSONArray();
                // A null or empty fullscene string writes no file and adds no artifact entry.
                if (fullsceneJson != null && !fullsceneJson.isEmpty()) {
                    MessageDigest fullsceneDigester;
                    try { fullsceneDigester = MessageDigest.getInstance("SHA-256"); }
                    catch (NoSuchAlgorithmException missing) { throw new AssertionError("Android 缺少 SHA-256", missing); }
                    String fullsceneHash = toHex(fullsceneDigester.digest(fullscenePayload));
                    writeFileDurably(new File(temporaryDirectory, "fullscene_result.json"),
                        fullscenePayload);
                    resultManifest.put("fullscene_result_file", "fullscene_result.json");
                    resultManifest.put("fullscene_result_sha256", fullsceneHash);
                    artifacts.put(fileEntry("fullscene_result.json", "fullscene_json",
                        fullscenePayload.length, fullsceneHash));
                }
                // result.json is hashed once its content is fixed and then listed as an artifact.
                // run_manifest.json itself is not listed.
                byte[] resultPayload = resultManifest.toString(2).getBytes(StandardCharsets.UTF_8);
                writeFileDurably(new File(temporaryDirectory, "result.json"), resultPayload);
                MessageDigest resultDigester;
                try { resultDigester = MessageDigest.getInstance("SHA-256"); }
                catch (NoSuchAlgorithmException missing) { throw new AssertionError("Android 缺少 SHA-256", missing); }
                String resultHash = toHex(resultDigester.digest(resultPayload));
                artifacts.put(fileEntry("result.json", "measurement_result_json",
                    resultPayload.length, resultHash));
                JSONObject runManifest = new JSONObject();
                runManifest.put("schema", "astra_android_run_manifest_v1");
                runManifest.put("schema_version", 1);
                runManifest.put("status", "diagnostic_unvalidated");
                runManifest.put("capture_id", capture.label);
                runManifest.put("run_id", runLabel);
                runManifest.put("created_at_epoch_ms", createdAt);
                runManifest.put("algorithm_baseline", "windows-cpp-core-v6");
                runManifest.put("algorithm_baseline_short", "windows-v6");
                runManifest.put("capture_manifest_sha256", captureHash);
                runManifest.put("android_runtime", deviceInfoJson());
                runManifest.put("artifacts", artifacts);
                writeFileDurably(new File(temporaryDirectory, "run_manifest.json"),
                    runManifest.toString(2).getBytes(StandardCharsets.UTF_8));
                // The final name is checked again right before the rename, in case a folder with
                // that name appeared after the serial was chosen.
                if (finalDirectory.exists() || !temporaryDirectory.renameTo(finalDirectory)) {
                    throw wrapStorageError(
                        new IOException("无法提交测量运行目录：" + finalDirectory), capturedDirectory);
                }
                return finalDirectory;
            } catch (Exception error) {
                deleteTempTree(temporaryDirectory);
                throw error;
            }
        }
    }

    /**
     * Artifact descriptor used by both capture and run manifests: name, role, byte size and hex
     * SHA-256.
     */
    public static JSONObject fileEntry(
            String name, String role, long sizeBytes, String sha256) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("name", name);
        value.put("role", role);
        value.put("size_bytes", sizeBytes);
        value.put("sha256", sha256);
        return value;
    }

    /**
     * Streams the file in 64 KiB chunks, so large files are hashed without loading them whole.
     * Zero-length reads are skipped.
     */
    public static String sha256OfFile(File file) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException missing) { throw new AssertionError("Android 缺少 SHA-256", missing); }
        byte[] buffer = new byte[64 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int count;
            while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
        }
        return toHex(digest.digest());
    }

    /**
     * Lowercase hex with two characters per byte, high nibble first. For example, 0xAF becomes
     * "af".
     */
    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) {
            int value = bytes[index] & 0xFF;
            result[index * 2] = digits[value >>> 4];
            result[index * 2 + 1] = digits[value & 0x0F];
        }
        return new String(result);
    }

    // ---------------------------------------------------------------------------
    // Capture history and export.
    // ---------------------------------------------------------------------------

    public static CaptureHistory loadCaptureHistory(FilePair location)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Loads a capture for the history screen. resolveCaptureRecord validates the folder and
        // manifest first; then the manifest is reread with a 1 MiB cap, and its format fields must
        // match 640 by 480 little-endian millimetre depth with reference frame 2. Each frame's
        // file names must follow its index, and sizes and SHA-256 digests are compared with the
        // manifest before the depth bytes are unpacked into shorts. Completed runs are then listed
        // by name.
        File measurementsRoot = location.primaryFile;
        File captureDirectory = location.secondaryFile;
        resolveCaptureRecord(measurementsRoot, captureDirectory);
        byte[] manifestBytes = readRecordFile(captureDirectory, "capture_manifest.json", 1048576);
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (manifest.getInt("width") != RAW_WIDTH || manifest.getInt("height") != RAW_HEIGHT
                || !"uint16_le_mm".equals(manifest.getString("depth_encoding"))
                || manifest.getInt("reference_frame_index") != REFERENCE_FRAME) {
            throw new IOException("这条旧记录的图像格式暂不支持查看");
        }
        JSONArray frameValues = manifest.getJSONArray("frames");
        if (frameValues.length() != CAPTURE_FRAMES) {
            throw new IOException("历史记录不是完整五帧");
        }
        ArrayList<DepthFrame> frames = new ArrayList<>();
        for (int index = 0; index < CAPTURE_FRAMES; ++index) {
            JSONObject frameJson = frameValues.getJSONObject(index);
            if (frameJson.getInt("index") != index
                    || !frameJson.getString("depth_file").equals("depth_" + index + ".bin")
                    || !frameJson.getString("rgb_file").equals("rgb_" + index + ".jpg")) {
                throw new IOException("历史帧顺序或文件名不一致");
            }
            // Depth is read with the exact frame size as the cap, and after the digest check its
            // length must equal that size. A short frame therefore fails even if the manifest
            // recorded the short size.
            byte[] depthPayload = readRecordFile(captureDirectory, "depth_" + index + ".bin", MAX_DEPTH_BYTES);
            byte[] rgbJpeg = readRecordFile(captureDirectory, "rgb_" + index + ".jpg", MAX_RGB_BYTES);
            long depthSize = frameJson.getLong("depth_size_bytes");
            String depthDigest = frameJson.getString("depth_sha256");
            // Digest text is compared ignoring case, so upper- or lowercase hex in the manifest
            // both pass.
            if (depthPayload.length != depthSize || !sha256Hex(depthPayload).equalsIgnoreCase(depthDigest)) {
                throw new IOException("历史数据校验失败，原始记录未改动");
            }
            long rgbSize = frameJson.getLong("rgb_size_bytes");
            String rgbDigest = frameJson.getString("rgb_sha256");
            if (rgbJpeg.length != rgbSize || !sha256Hex(rgbJpeg).equalsIgnoreCase(rgbDigest)) {
                throw new IOException("历史数据校验失败，原始记录未改动");
            }
            if (depthPayload.length != MAX_DEPTH_BYTES) {
                throw new IOException("深度帧长度错误");
            }
            short[] depthMm = new short[RAW_WIDTH * RAW_HEIGHT];
            ByteBuffer.wrap(depthPayload).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(depthMm);
            // Older manifests without mirroring or orientation fields fall back to unmirrored and
            // the legacy profile name.
            frames.add(new DepthFrame(depthMm, frameJson.getLong("depth_host_timestamp_ns"),
                frameJson.getLong("depth_sensor_timestamp"), frameJson.getInt("depth_frame_index"), rgbJpeg,
                frameJson.getLong("rgb_host_timestamp_ns"), frameJson.getLong("rgb_sensor_timestamp"),
                frameJson.optBoolean("rgb_source_mirrored", false),
                frameJson.optString("rgb_orientation_profile", "legacy_unmodified_rgb")));
        }
        // Only real run folders count: the name must be run_ plus four to nine digits, the folder
        // must not be a symbolic link, and it must contain both run_manifest.json and result.json
        // as regular files. Dot-prefixed temporary run folders never match the pattern.
        ArrayList<String> runNames = new ArrayList<>();
        File[] children = captureDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().matches("run_[0-9]{4,9}") && !Files.isSymbolicLink(child.toPath())) {
                    if (Files.isRegularFile(new File(child, "run_manifest.json").toPath(), LinkOption.NOFOLLOW_LINKS)
                            && Files.isRegularFile(new File(child, "result.json").toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        runNames.add(child.getName());
                    }
                }
            }
        }
        // Newest run first.
        runNames.sort(Comparator.comparingInt(new IndexParser()).reversed());
        // The returned digest is computed over the exact manifest bytes just read.
        return new CaptureHistory(location, manifest, sha256Hex(manifestBytes), frames, runNames);
    }

    /**
     * Reads one file that sits directly inside directory. The file's canonical parent must equal
     * the directory's canonical path, and the file must be a regular file not reached through a
     * final link, sized between 1 and maxBytes. Reading up to maxBytes + 1 and requiring the count
     * to equal the size measured before opening catches a file that grew or shrank in between. Any
     * other case throws, with the name in the message.
     */
    public static byte[] readRecordFile(File directory, String name, int maxBytes) throws IOException {
        File file = new File(directory, name);
        if (file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            long size = Files.size(file.toPath());
            if (size <= 0L || size > maxBytes) {
                throw new IOException("记录文件大小异常：".concat(name));
            }
            try (InputStream input = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                byte[] bytes = readLimited(input, maxBytes + 1);
                if (bytes.length != size) {
                    throw new IOException("记录文件读取不完整");
                }
                return bytes;
            }
        }
        throw new IOException("记录文件丢失或路径无效：".concat(name));
    }

    /**
     * Parses a JSON manifest of at most 1 MiB (1,048,576 bytes). addRequiredFile with a throwaway
     * list applies the root, regular-file and non-empty checks. The size is checked before opening
     * and again on the bytes read, reading one extra byte so growth past the cap is seen. The root
     * check is repeated once the stream is open. Invalid JSON becomes an IOException.
     */
    public static JSONObject readManifestJson(Path root, Path manifest) throws IOException {
        addRequiredFile(root, new ArrayList<>(), manifest);
        if (Files.size(manifest) > 1048576L) {
            throw new IOException("记录清单过大");
        }
        try (InputStream input = Files.newInputStream(manifest, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            ensureInsideRoot(root, manifest);
            byte[] bytes = readLimited(input, 1048577);
            if (bytes.length > 1048576) {
                throw new IOException("记录清单过大");
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException("记录清单格式无效", error);
        }
    }

    /**
     * Reads until end of stream or until limit bytes, whichever comes first, never returning more
     * than limit. Chunks are 8192 bytes, or the limit if smaller, and each read asks only for the
     * room left. A zero limit returns an empty array without reading.
     */
    public static byte[] readLimited(InputStream input, int limit) throws IOException {
        if (limit < 0) {
            throw new IllegalArgumentException("Negative byte limit");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
        int chunk = Math.min(limit, 8192);
        byte[] buffer = new byte[chunk];
        while (output.size() < limit) {
            int read = input.read(buffer, 0, Math.min(chunk, limit - output.size()));
            if (read < 0) break;
            if (read != 0) {
                output.write(buffer, 0, read);
                continue;
            }
            // A zero-length read is not end of stream; probe with a single-byte read.
            int single = input.read();
            if (single < 0) break;
            output.write(single);
        }
        return output.toByteArray();
    }

    /**
     * Writes a zip of a committed capture to destination: the manifest, the ten frame files and,
     * in file-name order, every run folder that passes its checks. A run is included only if
     * run_manifest.json and result.json are both non-empty regular files. Its artifact list must
     * name only result.json or fullscene_result.json, each at most once, include result.json, and
     * match each recorded size. Entry names are paths relative to the capture with forward
     * slashes, such as run_0001/result.json. Cancellation is checked before each file and each
     * chunk.
     */
    public static void writeCaptureZip(File measurementsRoot, File captureDirectory, OutputStream destination)
            throws IOException {
        checkCancelled();
        CaptureRecord capture = resolveCaptureRecord(measurementsRoot, captureDirectory);
        Path root = measurementsRoot.toPath().toAbsolutePath().normalize();
        Path capturePath = capture.file.toPath();
        ArrayList<Path> entries = new ArrayList<>();
        addRequiredFile(root, entries, capturePath.resolve("capture_manifest.json"));
        for (int index = 0; index < CAPTURE_FRAMES; ++index) {
            addRequiredFile(root, entries, capturePath.resolve("depth_" + index + ".bin"));
            addRequiredFile(root, entries, capturePath.resolve("rgb_" + index + ".jpg"));
        }
        File[] children = capturePath.toFile().listFiles();
        if (children == null) {
            throw new IOException("无法读取照片记录目录");
        }
        // Sorting by name fixes the order of run entries in the archive.
        Arrays.sort(children, Comparator.comparing(new FileNameFunction()));
        for (File child : children) {
            // Run folders that are not directories or lack either required file are skipped
            // silently. A run whose manifest is present but malformed stops the whole export.
            if (child.getName().matches("run_[0-9]{4,}")) {
                Path runPath = child.toPath();
                ensureInsideRoot(root, runPath);
                if (Files.isDirectory(runPath, LinkOption.NOFOLLOW_LINKS)) {
                    Path runManifest = runPath.resolve("run_manifest.json");
                    Path result = runPath.resolve("result.json");
                    ensureInsideRoot(root, runManifest);
                    ensureInsideRoot(root, result);
                    if (Files.isRegularFile(runManifest, LinkOption.NOFOLLOW_LINKS)
                            && Files.isRegularFile(result, LinkOption.NOFOLLOW_LINKS)
                            && Files.size(runManifest) != 0L && Files.size(result) != 0L) {
                        JSONObject manifest = readManifestJson(root, runManifest);
                        try {
                            JSONArray artifacts = manifest.getJSONArray("artifacts");
                            HashSet<String> names = new HashSet<>();
                            ArrayList<Path> checkedArtifacts = new ArrayList<>();
                            for (int index = 0; index < artifacts.length(); ++index) {
                                JSONObject artifact = artifacts.getJSONObject(index);
                                String name = artifact.getString("name");
                                if (!"result.json".equals(name) && !"fullscene_result.json".equals(name)
                                        || !names.add(name)) {
                                    throw new IOException("测量清单包含无效或重复的附件");
                                }
                                Path artifactPath = runPath.resolve(name);
                                addRequiredFile(root, checkedArtifacts, artifactPath);
                                if (artifact.has("size_bytes")
                                        && artifact.getLong("size_bytes") != Files.size(artifactPath)) {
                                    throw new IOException("测量清单附件大小不一致：" + name);
                                }
                            }
                            if (!names.contains("result.json")) {
                                throw new IOException("测量清单缺少结果附件");
                            }
                        } catch (JSONException error) {
                            throw new IOException("测量清单不完整", error);
                        }
                        addRequiredFile(root, entries, runManifest);
                        addRequiredFile(root, entries, result);
                        Path fullscene = runPath.resolve("fullscene_result.json");
                        ensureInsideRoot(root, fullscene);
                        // fullscene_result.json is added whenever it exists, even if the artifact
                        // list does not name it.
                        if (Files.exists(fullscene, LinkOption.NOFOLLOW_LINKS)) {
                            addRequiredFile(root, entries, fullscene);
                        }
                    }
                }
            }
        }
        // The zip stream is built on the NonClosingOutputStream wrapper rather than on destination
        // directly, so the try-with-resources close is applied to that wrapper.
        NonClosingOutputStream target = new NonClosingOutputStream(destination);
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(target))) {
            byte[] buffer = new byte[65536];
            for (Path path : entries) {
                checkCancelled();
                ensureInsideRoot(root, path);
                // The size is taken before copying and compared with the bytes actually copied, so
                // a file that changes during export aborts the export instead of producing a
                // mismatched archive.
                long expectedSize = Files.size(path);
                String entryName = capturePath.relativize(path).toString().replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(entryName);
                // Entry times come from each file's modification time, read without following
                // links.
                entry.setTime(Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis());
                zip.putNextEntry(entry);
                long copied;
                try (InputStream input = new BufferedInputStream(
                        Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
                    // Containment is checked again once the stream is open.
                    ensureInsideRoot(root, path);
                    copied = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkCancelled();
                        zip.write(buffer, 0, read);
                        copied += read;
                    }
                }
                if (copied != expectedSize) {
                    throw new IOException("导出期间记录发生变化，请重试");
                }
                zip.closeEntry();
            }
            checkCancelled();
            // finish writes the zip's central directory before the resources close.
            zip.finish();
        }
    }

    /**
     * Exports a capture held in either measurements root, chosen by canonical path prefix, while
     * holding LOCK so no save through this class interleaves with the export. A capture outside
     * both roots is reported as an IOException. Checked exceptions are rethrown through
     * sneakyThrow, so callers may receive an undeclared IOException.
     */
    public static void exportCapture(Context androidContext, CaptureRecord capture, OutputStream destination) {
        try {
            if (androidContext == null) {
                throw new IllegalArgumentException("context、capture 和 destination 不能为空");
            }
            synchronized (LOCK) {
                File[] candidateRoots = new File[] {
                    androidContext.getExternalFilesDir("measurements"),
                    new File(androidContext.getFilesDir(), "measurements")
                };
                for (File root : candidateRoots) {
                    if (root != null && capture.file.getCanonicalFile().toPath()
                            .startsWith(root.getCanonicalFile().toPath())) {
                        writeCaptureZip(root, capture.file, destination);
                        return;
                    }
                }
                throw new IOException("照片记录不在本应用保存目录中");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. Callers write throw sneakyThrow(error) so the compiler treats the statement
        // as never completing.
        throw (T) error;
    }

    // ---------------------------------------------------------------------------
    // Result presentation, protected payloads and depth helpers.
    // ---------------------------------------------------------------------------

    public static String buildResultHint(ReferenceInfo info, boolean saved) {
        // Picks one hint from the presentation. Nothing visible asks for a new selection, and
        // visible geometry without review only asks to check the box. Otherwise motion reasons are
        // checked before ground and containment reasons, while the note in buildQualityAssessment
        // checks ground first. An unsaved result appends a second line about storage.
        boolean visible = info.isReference;
        List<String> reasons = info.references;
        String hint;
        if (!visible) {
            hint = "这次没测出来，请重新框选，或换个角度再拍。";
        } else if (!info.needsReview) {
            hint = "请检查黄框是否包住整个物体。";
        } else if (reasons.contains("burst_contains_one_gross_motion_transition")
                || reasons.contains("burst_contains_multiple_gross_motion_transitions")
                || reasons.contains("target_temporal_evidence_severely_unstable")) {
            hint = "这次画面不够稳，请保持相机和物体不动，再拍一次核对。";
        } else if (reasons.contains("ground_plane_cuts_through_target")
                || reasons.contains("ground_and_object_plane_orientation_unresolved")) {
            hint = "底部或高度可能不准，请换个角度再拍一次核对。";
        } else if (reasons.contains("cuboid_does_not_contain_target_evidence")
                || reasons.contains("continuous_protected_protrusion_not_contained")
                || reasons.contains("cuboid_containment_needs_recapture")) {
            hint = "黄框可能没包住整个物体，请重新框选，或换个角度再拍。";
        } else {
            hint = "这次结果需要核对，请检查黄框，必要时再拍一次。";
        }
        return hint.concat(saved ? "" : "\n结果没保存，请检查手机剩余空间后重试。");
    }

    /**
     * Title cases, in order: saved and visible with review needed, then any unsaved result, then
     * saved and visible, then saved without visible geometry.
     */
    public static String buildResultTitle(ReferenceInfo info, boolean saved) {
        boolean visible = info.isReference;
        if (saved && visible && info.needsReview) {
            return "参考结果已保存 · 请核对";
        }
        if (!saved) {
            return "结果未保存，请检查存储后重试";
        }
        if (visible) {
            return "参考结果已保存";
        }
        return "记录已保存，请重新框选";
    }

    /** Payload layout: 12-byte GCM nonce followed by ciphertext and a 128-bit tag. */
    public static byte[] decryptAlgorithmPayload(byte[] payload, byte[] key, byte[] binding)
            throws GeneralSecurityException {
        // AES-256 needs a 32-byte key. 28 bytes is the smallest valid payload: a 12-byte nonce
        // plus a 16-byte tag with empty ciphertext.
        if (key.length != 32 || payload.length < 28) {
            throw new GeneralSecurityException("Invalid protected algorithm payload");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, Arrays.copyOf(payload, 12)));
        // The binding is authenticated associated data. doFinal fails with a
        // GeneralSecurityException if the binding differs from the one used at encryption, just as
        // it does for a wrong key or an altered payload.
        if (binding == null || binding.length == 0) {
            throw new GeneralSecurityException("Missing authenticated algorithm binding");
        }
        cipher.updateAAD(binding);
        return cipher.doFinal(payload, 12, payload.length - 12);
    }

    /** Maps the fullscene target indices (over valid depth points only) back onto the full pixel grid. */
    public static boolean[] mapTargetMask(double[] depth, String fullsceneJson) throws JSONException {
        // The target index list is read from logistics_geometry.scene_contract. A missing object
        // at any level, or an empty list, is rejected with an IllegalArgumentException.
        JSONObject geometry = new JSONObject(fullsceneJson).optJSONObject("logistics_geometry");
        JSONArray targetIndices = null;
        JSONObject sceneContract = geometry == null ? null : geometry.optJSONObject("scene_contract");
        if (sceneContract != null) {
            targetIndices = sceneContract.optJSONArray("target_global_indices");
        }
        if (targetIndices == null || targetIndices.length() == 0) {
            throw new IllegalArgumentException("未找到物体轮廓，请重新框选");
        }
        int validCount = 0;
        for (double value : depth) {
            if (Double.isFinite(value) && value > 0.0) validCount++;
        }
        // The scene's point count must equal the number of positive finite depth pixels, since the
        // indices are positions in that compacted list.
        if (sceneContract.getInt("complete_scene_point_count") != validCount) {
            throw new IllegalArgumentException("分割场景与完整点云不一致，请重新拍摄");
        }
        boolean[] sceneMask = new boolean[validCount];
        for (int index = 0; index < targetIndices.length(); ++index) {
            int target = targetIndices.getInt(index);
            if (target < 0 || target >= validCount) {
                throw new IllegalArgumentException("点云索引与五帧不一致");
            }
            sceneMask[target] = true;
        }
        // Walks pixels in row-major order, advancing the point counter only on valid depth.
        // Example: depth {0, 5, NaN, 7} has two valid points, and target index 1 marks only pixel
        // 3.
        boolean[] pixelMask = new boolean[depth.length];
        int pointIndex = 0;
        for (int index = 0; index < depth.length; ++index) {
            if (Double.isFinite(depth[index]) && depth[index] > 0.0) {
                pixelMask[index] = sceneMask[pointIndex];
                pointIndex++;
            }
        }
        return pixelMask;
    }

    /** Absolute cosine between two edge vectors; {@code squaredLengths} holds their squared norms. */
    public static double edgeCosine(double[][] edges, double[] squaredLengths, int first, int second) {
        // Example: edges (1,0,0) and (0,2,0) give dot 0 and cosine 0. Taking the absolute value
        // treats opposite directions as parallel.
        double[] firstEdge = edges[first];
        double[] secondEdge = edges[second];
        double dot = firstEdge[0] * secondEdge[0];
        dot = firstEdge[1] * secondEdge[1] + dot;
        return Math.abs(firstEdge[2] * secondEdge[2] + dot) / Math.sqrt(squaredLengths[first] * squaredLengths[second]);
    }

    /**
     * Returns null for an empty array or an undecodable JPEG. When mirrored, the pixels are copied
     * out, passed to ImageFlipper.mirrorRows and built into a new ARGB_8888 bitmap with the same
     * density. The decoded bitmap is always recycled, and on failure the partly built copy is
     * recycled too.
     */
    public static Bitmap decodeRgbBitmap(byte[] jpeg, boolean mirrored) {
        if (jpeg == null || jpeg.length == 0) {
            return null;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (decoded == null || !mirrored) {
            return decoded;
        }
        Bitmap flipped = null;
        try {
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            ImageFlipper.mirrorRows(pixels, width, height);
            flipped = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            flipped.setDensity(decoded.getDensity());
        } catch (RuntimeException | Error error) {
            if (flipped != null) {
                flipped.recycle();
            }
            throw error;
        } finally {
            decoded.recycle();
        }
        return flipped;
    }

    /**
     * Expects 640 * 480 little-endian doubles: 307,200 * 8 = 2,457,600 bytes. Zero depth is
     * allowed, but NaN, infinite or negative values throw.
     */
    public static double[] decodeFusedDepth(byte[] payload) {
        if (payload == null || payload.length != 2457600L) {
            throw new IllegalArgumentException("融合点云数据尺寸不一致");
        }
        double[] depth = new double[RAW_WIDTH * RAW_HEIGHT];
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < RAW_WIDTH * RAW_HEIGHT; ++index) {
            depth[index] = buffer.getDouble();
            if (!Double.isFinite(depth[index]) || depth[index] < 0.0) {
                throw new IllegalArgumentException("融合点云包含非法深度");
            }
        }
        return depth;
    }

    /** Renders depth as ARGB colours using a blend of linear and histogram-equalised depth, with relief shading. */
    public static int[] depthToColors(double[] depth) {
        // Valid depths are positive and finite. Their sorted values set the range, with 2% trimmed
        // from each end once there are at least 50; for example, 307,200 valid pixels trim 6,144
        // on each side. A 2048-bin cumulative histogram over that range feeds the equalised part.
        if (depth.length != RAW_WIDTH * RAW_HEIGHT) {
            throw new IllegalArgumentException("深度尺寸不符");
        }
        double[] sorted = new double[depth.length];
        int validCount = 0;
        for (double value : depth) {
            if (Double.isFinite(value) && value > 0.0) {
                sorted[validCount] = value;
                validCount++;
            }
        }
        Arrays.sort(sorted, 0, validCount);
        int trim = validCount >= 50 ? (int) (validCount * 0.02) : 0;
        double low = validCount == 0 ? 0.0 : sorted[trim];
        double high = validCount == 0 ? 0.0 : sorted[validCount - 1 - trim];
        int[] histogram = new int[2048];
        if (high > low) {
            for (int index = 0; index < validCount; ++index) {
                histogram[(int) Math.round(Math.max(0.0, Math.min(1.0, (sorted[index] - low) / (high - low))) * 2047.0)]++;
            }
            for (int index = 1; index < 2048; ++index) {
                histogram[index] += histogram[index - 1];
            }
        }
        int[] colors = new int[depth.length];
        for (int index = 0; index < depth.length; ++index) {
            double value = depth[index];
            if (Double.isFinite(value) && !(value <= 0.0)) {
                double level;
                // When high equals low, valid values below or above that single value fall to 0 or
                // 1, and the rest sit at the mid level 0.5.
                if (high > low) {
                    level = Math.max(0.0, Math.min(1.0, (value - low) / (high - low)));
                } else if (value < low) {
                    level = 0.0;
                } else if (value > high) {
                    level = 1.0;
                } else {
                    level = 0.5;
                }
                // Inside the range, the level blends 40% of the linear position with 60% of the
                // equalised rank, using the bin's midpoint cumulative count divided by validCount.
                if (high > low && level > 0.0 && level < 1.0) {
                    int bin = (int) Math.round(level * 2047.0);
                    int cumulativeBelow = bin == 0 ? 0 : histogram[bin - 1];
                    level = level * 0.4 + ((histogram[bin] - cumulativeBelow) * 0.5 + cumulativeBelow) / validCount * 0.6;
                }
                // Four bands of a colour ramp. Level 0.3 gives scaled 1.2, band 1 and ramp
                // round(0.2 * 255) = 51, so red 204, green 255, blue 0. Level 1.0 is held in band
                // 3 by the min.
                double scaled = level * 4.0;
                int band = Math.min(3, (int) scaled);
                int ramp = (int) Math.round((scaled - band) * 255.0);
                int red;
                if (band == 0) {
                    red = 255;
                } else if (band == 1) {
                    red = 255 - ramp;
                } else {
                    red = 0;
                }
                int green;
                if (band == 0) {
                    green = ramp;
                } else if (band < 3) {
                    green = 255;
                } else {
                    green = 255 - ramp;
                }
                int blue;
                if (band < 2) {
                    blue = 0;
                } else if (band != 2) {
                    blue = 255;
                } else {
                    blue = ramp;
                }
                int column = index % RAW_WIDTH;
                int row = index / RAW_WIDTH;
                // Relief shading compares each pixel with its right and lower neighbours; the last
                // column and last row are not shaded. Both neighbours must be valid and within
                // max(20, 2% of the depth). Example: at depth 1000 the tolerance is 20, and dx +
                // dy = 10 gives shade 1 - 0.5 * 0.18 = 0.91, clamped to the range 0.72 to 1.0.
                if (column + 1 < RAW_WIDTH && row + 1 < RAW_HEIGHT) {
                    int rightIndex = index + 1;
                    double dx = depth[rightIndex] - value;
                    int belowIndex = index + RAW_WIDTH;
                    double dy = depth[belowIndex] - value;
                    double tolerance = Math.max(20.0, value * 0.02);
                    if (Double.isFinite(dx) && Double.isFinite(dy) && depth[rightIndex] > 0.0 && depth[belowIndex] > 0.0
                            && Math.abs(dx) < tolerance && Math.abs(dy) < tolerance) {
                        double shade = Math.max(0.72, Math.min(1.0, 1.0 - (dx + dy) / tolerance * 0.18));
                        red = (int) Math.round(red * shade);
                        green = (int) Math.round(green * shade);
                        blue = (int) Math.round(blue * shade);
                    }
                }
                // Packs opaque ARGB as alpha 0xFF, then red, green and blue. Invalid pixels get a
                // fixed background colour.
                colors[index] = blue | (red << 16 | 0xff000000 | green << 8);
            } else {
                colors[index] = 0xFF081722;
            }
        }
        return colors;
    }

    /**
     * Orders eight cuboid corners and returns the twelve edges as corner index pairs,
     * or an empty array when the corners do not form a near-rectangular box.
     */
    public static int[][] findCuboidEdges(double[][] corners) {
        // Null input, a count other than eight, a corner that is not three finite values, or any
        // corner coinciding with corner 0 all give an empty array.
        if (corners == null || corners.length != 8) {
            return new int[0][2];
        }
        double[][] edges = new double[8][3];
        double[] squaredLengths = new double[8];
        for (double[] corner : corners) {
            if (corner == null || corner.length != 3) {
                return new int[0][2];
            }
            for (double value : corner) {
                if (!Double.isFinite(value)) {
                    return new int[0][2];
                }
            }
        }
        double maxSquared = 0.0;
        // Vectors run from corner 0 to each other corner. Index 0 stays zero and is never picked
        // as an axis. maxSquared scales the later matching tolerance.
        for (int corner = 1; corner < 8; ++corner) {
            for (int axis = 0; axis < 3; ++axis) {
                edges[corner][axis] = corners[corner][axis] - corners[0][axis];
            }
            double[] edge = edges[corner];
            double dx = edge[0];
            double dy = edge[1];
            double dz = edge[2];
            double squared = dz * dz + (dy * dy + dx * dx);
            squaredLengths[corner] = squared;
            if (squared <= 1e-12) {
                return new int[0][2];
            }
            maxSquared = Math.max(maxSquared, squared);
        }
        // The three vectors from corner 0 that are closest to mutually orthogonal span the box.
        int[] axes = null;
        double bestCosine = Double.POSITIVE_INFINITY;
        // All 35 triples from vectors 1 to 7 are tried. The winner minimises the largest pairwise
        // absolute cosine, and that value must be at most 0.0001.
        for (int first = 1; first < 6; ++first) {
            for (int second = first + 1; second < 7; ++second) {
                for (int third = second + 1; third < 8; ++third) {
                    double worst = Math.max(edgeCosine(edges, squaredLengths, first, second),
                        Math.max(edgeCosine(edges, squaredLengths, first, third),
                            edgeCosine(edges, squaredLengths, second, third)));
                    if (worst < bestCosine) {
                        axes = new int[] {first, second, third};
                        bestCosine = worst;
                    }
                }
            }
        }
        if (axes == null || bestCosine > 0.0001) {
            return new int[0][2];
        }
        // Squared-distance tolerance for matching corners: at least 1e-8, and larger for longer
        // vectors.
        double tolerance = Math.max(1e-08, maxSquared * 1e-12);
        int[] mapping = new int[8];
        boolean[] used = new boolean[8];
        // Each bit of the template vertex index adds one chosen axis to corner 0, so vertex 5
        // (bits 0 and 2) is expected at corner 0 plus the first and third axes. The nearest input
        // corner must be within tolerance and not already used, which keeps the mapping
        // one-to-one.
        for (int vertex = 0; vertex < 8; ++vertex) {
            double[] expected = corners[0].clone();
            for (int bit = 0; bit < 3; ++bit) {
                if ((1 << bit & vertex) != 0) {
                    for (int axis = 0; axis < 3; ++axis) {
                        expected[axis] += edges[axes[bit]][axis];
                    }
                }
            }
            int nearest = -1;
            double nearestDistance = Double.POSITIVE_INFINITY;
            for (int candidate = 0; candidate < 8; ++candidate) {
                double distance = 0.0;
                for (int axis = 0; axis < 3; ++axis) {
                    double delta = corners[candidate][axis] - expected[axis];
                    distance = delta * delta + distance;
                }
                if (distance < nearestDistance) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
            if (nearest < 0 || used[nearest] || nearestDistance > tolerance) {
                return new int[0][2];
            }
            used[nearest] = true;
            mapping[vertex] = nearest;
        }
        // The template edges are translated through the mapping, so the returned pairs index into
        // the caller's corner array.
        int[][] result = new int[12][2];
        for (int edge = 0; edge < 12; ++edge) {
            int[] pair = result[edge];
            int[] template = CUBOID_EDGES[edge];
            pair[0] = mapping[template[0]];
            pair[1] = mapping[template[1]];
        }
        return result;
    }

    // ---------------------------------------------------------------------------
    // Quick translation calibration.
    // ---------------------------------------------------------------------------

    public static String buildContextKey(
            String deviceSerial,
            boolean hardwareD2cEnabled,
            boolean rgbSourceMirrored,
            String rgbOrientationProfile) {
        // Key for one device context in shared preferences. The serial is trimmed, and serial and
        // profile are length-prefixed so different field values cannot join into the same text. A
        // blank serial, disabled hardware D2C or a null profile throws, so saving fails and
        // loading falls back.
        if (deviceSerial == null || deviceSerial.trim().isEmpty() || !hardwareD2cEnabled
                || rgbOrientationProfile == null) {
            throw new IllegalArgumentException("设备身份或注册模式不可用，无法保存对齐");
        }
        return "translation-v1|" + deviceSerial.trim().length() + ":" + deviceSerial.trim() + "|640x480|"
            + hardwareD2cEnabled + "|" + rgbSourceMirrored + "|" + rgbOrientationProfile.length()
            + ":" + rgbOrientationProfile;
    }

    /**
     * Limits shifts to half the frame: at most 320 horizontally and 240 vertically. Widening to
     * long keeps Math.abs of Integer.MIN_VALUE positive, so that value is rejected instead of
     * slipping through as negative.
     */
    public static void checkShiftRange(int offsetX, int offsetY) {
        if (Math.abs((long) offsetX) > RAW_WIDTH / 2 || Math.abs((long) offsetY) > RAW_HEIGHT / 2) {
            throw new IllegalArgumentException("移动超出范围，请重新选择物体");
        }
    }

    /**
     * Returns the stored user-confirmed offsets for this device context, or the resolved baseline
     * when anything is missing or wrong. Fallback cases are no stored entry, bad JSON, a wrong
     * schema or key, a metric_calibration flag that is true or absent, out-of-range shifts, or a
     * baseline with registration disabled. Any exception here only selects the baseline. The
     * stored offsets replace the baseline's while its message is kept.
     */
    public static DepthRegistrationResult loadQuickAlignment(
            Context androidContext,
            String deviceSerial,
            boolean hardwareD2cEnabled,
            boolean rgbSourceMirrored,
            String rgbOrientationProfile) {
        DepthRegistrationResult baseline = DepthRegistrationResult.resolve(deviceSerial,
            hardwareD2cEnabled, rgbSourceMirrored, rgbOrientationProfile);
        try {
            String key = buildContextKey(deviceSerial, hardwareD2cEnabled,
                rgbSourceMirrored, rgbOrientationProfile);
            String stored = androidContext.getSharedPreferences("quick_alignment_v1", Context.MODE_PRIVATE)
                .getString(key, null);
            if (stored == null) return baseline;
            JSONObject root = new JSONObject(stored);
            if (root.getInt("schema") != 1 || !key.equals(root.getString("context_key"))
                    || root.optBoolean("metric_calibration", true)) return baseline;
            int offsetX = root.getInt("offset_x");
            int offsetY = root.getInt("offset_y");
            checkShiftRange(offsetX, offsetY);
            if (!baseline.enabled) throw new IllegalArgumentException("深度注册未启用");
            return new DepthRegistrationResult(offsetX, offsetY,
                baseline.message, true, true,
                "user_confirmed_translation_v1_not_metric_calibration");
        } catch (Exception ignored) {
            return baseline;
        }
    }

    /**
     * Saves the offsets under the context key after the range and key checks, together with the
     * source capture and its manifest digest. commit writes synchronously and reports failure,
     * which is turned into an IOException. metric_calibration is written as false so that
     * loadQuickAlignment accepts the entry.
     */
    public static void saveQuickAlignment(
            Context androidContext,
            String deviceSerial,
            boolean hardwareD2cEnabled,
            boolean rgbSourceMirrored,
            String rgbOrientationProfile,
            int offsetX,
            int offsetY,
            String sourceCaptureId,
            String sourceCaptureManifestSha256,
            int[] depthRoi,
            double referenceDistanceMm) throws IOException, JSONException {
        checkShiftRange(offsetX, offsetY);
        String key = buildContextKey(deviceSerial, hardwareD2cEnabled,
            rgbSourceMirrored, rgbOrientationProfile);
        JSONObject value = new JSONObject();
        value.put("schema", 1);
        value.put("context_key", key);
        value.put("serial", deviceSerial.trim());
        value.put("width", RAW_WIDTH);
        value.put("height", RAW_HEIGHT);
        value.put("hardware_d2c_enabled", hardwareD2cEnabled);
        value.put("rgb_source_mirrored", rgbSourceMirrored);
        value.put("rgb_orientation_profile", rgbOrientationProfile);
        value.put("offset_x", offsetX);
        value.put("offset_y", offsetY);
        value.put("model", "user_confirmed_translation_v1");
        value.put("metric_calibration", false);
        value.put("created_at_epoch_ms", System.currentTimeMillis());
        value.put("capture_id", sourceCaptureId);
        value.put("capture_manifest_sha256", sourceCaptureManifestSha256);
        value.put("depth_roi", new JSONArray(depthRoi));
        value.put("reference_distance_mm", referenceDistanceMm);
        boolean stored = androidContext.getSharedPreferences("quick_alignment_v1", Context.MODE_PRIVATE)
            .edit().putString(key, value.toString()).commit();
        if (!stored) throw new IOException("对齐设置未保存，请检查存储空间");
    }

    // ---------------------------------------------------------------------------
    // UI widgets.
    // ---------------------------------------------------------------------------

    public static Button createTextButton(Activity activity, String label) {
        // Plain text button with a 48 dp minimum height and 16 dp side padding. Both minimum-width
        // setters are cleared because TextView and View keep separate minimums.
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dpToPixels(activity, 48));
        button.setMinimumHeight(dpToPixels(activity, 48));
        button.setPadding(dpToPixels(activity, 16), 0, dpToPixels(activity, 16), 0);
        styleActionButton(button, 0xFFF0F6FA, 14, true);
        return button;
    }

    public static ArrowIconView createActionButton(
            Activity activity, boolean backward, String description, Runnable action) {
        // Icon button whose ripple is limited to a 14 dp rounded mask over a rounded fill.
        // Clicking runs the given action.
        ArrowIconView button = new ArrowIconView(activity, backward, activity);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24183B4E),
            createRoundedBackground(activity, 0xFFF0F6FA, 14, false),
            createRoundedBackground(activity, 0xFFFFFFFF, 14, false)));
        flattenView(button);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Removes the pressed-state elevation animation and any shadow, and clips the view to its
     * background's outline so content follows the rounded corners.
     */
    public static void flattenView(View view) {
        view.setStateListAnimator(null);
        view.setElevation(0f);
        view.setTranslationZ(0f);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);
    }
}
