/*
 * Background work for the quick-alignment screen, with kind choosing between two jobs. Kind 0
 * takes a finished measurement and asks the user to confirm saving the current drag offset, in
 * whole pixels, together with the seed depth. Any other kind loads a stored capture from a
 * directory path and checks that it lies inside the app's measurement folders. It then works out
 * the depth-to-colour registration, builds preview data and hands everything to ApplyAlignmentTask
 * on the UI thread. Any exception goes to AlignmentFailureTask mode 0.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.garnonex.astra.dramedex.QuickAlignmentActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public final class AlignmentTask implements Runnable {
    public final int kind;
    public final QuickAlignmentActivity activity;
    public final Object payload;

    public AlignmentTask(QuickAlignmentActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MeasurementResult measurementResult = (MeasurementResult) this.payload;
                // The seed depth is saved with the alignment as its reference distance.
                int referenceDistanceMm = measurementResult.seedDepthMm;
                // Math.round turns the float drag offset into the whole-pixel values that are
                // saved; for example 3.5 becomes 4 and -3.5 becomes -3.
                int rgbX = Math.round(activity.result.offsetX);
                int rgbY = Math.round(activity.result.offsetY);
                // The negative button has no listener, so it only closes the dialog and leaves the
                // current offset in place for more dragging.
                new AlertDialog.Builder(activity).setTitle("确认是同一个物体？").setMessage("保存后，换个位置再拍一组核对。").setNegativeButton("继续调整", null).setPositiveButton("保存", new ConfirmSaveListener(activity, rgbX, rgbY, referenceDistanceMm)).show();
                break;
            }
            default: {
                String directory = (String) this.payload;
                try {
                    File secondary = CaptureMeasurementUtils.restoreCaptureRecord(activity, directory).file;
                    File[] allowedRoots = {activity.getExternalFilesDir("measurements"), new File(activity.getFilesDir(), "measurements")};
                    File primaryRoot = null;
                    // Only records stored under this app's measurement folders are accepted
                    for (int i = 0; i < 2; i++) {
                        File root = allowedRoots[i];
                        // Paths are made canonical before the prefix test, so ".." segments are
                        // resolved first; getExternalFilesDir may return null, and the null check
                        // skips that root.
                        if (root != null && secondary.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
                            primaryRoot = root;
                        }
                    }
                    if (primaryRoot == null) {
                        throw new IllegalArgumentException("记录不在本应用目录内");
                    }
                    FilePair capturePair = new FilePair(primaryRoot, secondary);
                    CaptureHistory capture = CaptureMeasurementUtils.loadCaptureHistory(capturePair);
                    List<DepthFrame> depthFrames = capture.frames;
                    JSONObject metadata = capture.config;
                    JSONObject connRegistrationJson = metadata.getJSONObject("config");
                    String deviceSerial = metadata.getString("device_serial");
                    boolean hardwareD2c = metadata.getBoolean("hardware_d2c_enabled");
                    // The third frame supplies the colour image and its mirroring and orientation
                    // fields; a list with fewer than three frames throws and ends in the failure
                    // path.
                    DepthFrame rgbFrame = depthFrames.get(2);
                    boolean mirroredColorRgb = rgbFrame.rgbSourceMirrored;
                    String rgbProvenance = rgbFrame.rgbOrientationProfile;
                    DepthRegistrationResult registration = DepthRegistrationResult.resolve(deviceSerial, hardwareD2c, mirroredColorRgb, rgbProvenance);
                    CaptureMeasurementUtils.buildContextKey(deviceSerial, hardwareD2c, mirroredColorRgb, rgbProvenance);
                    DepthRegistrationResult savedRegistration = CaptureMeasurementUtils.loadQuickAlignment(activity, deviceSerial, hardwareD2c, mirroredColorRgb, rgbProvenance);
                    // Offsets stored in the record's config take precedence, and the saved quick
                    // alignment for this device context fills in any that are missing.
                    int offsetX = connRegistrationJson.optInt("registered_depth_to_rgb_pixel_offset_x", savedRegistration.offsetX);
                    int offsetY = connRegistrationJson.optInt("registered_depth_to_rgb_pixel_offset_y", savedRegistration.offsetY);
                    // Only a record whose alignment was a user-confirmed translation overrides the
                    // computed registration: its offsets are range-checked, registration must be
                    // enabled, and a matched, enabled result with that provenance replaces the
                    // computed one.
                    if ("user_confirmed_translation_v1_not_metric_calibration".equals(connRegistrationJson.optString("rgb_depth_alignment_provenance"))) {
                        CaptureMeasurementUtils.checkShiftRange(offsetX, offsetY);
                        if (!registration.enabled) {
                            throw new IllegalArgumentException("深度注册未启用");
                        }
                        registration = new DepthRegistrationResult(offsetX, offsetY, registration.message, true, true, "user_confirmed_translation_v1_not_metric_calibration");
                    }
                    Bitmap bitmap = CaptureMeasurementUtils.decodeRgbBitmap(rgbFrame.rgbJpeg, mirroredColorRgb);
                    // The decoded photo must be exactly 640 by 480; a failed decode or any other
                    // size ends the load.
                    if (bitmap == null || bitmap.getWidth() != 640 || bitmap.getHeight() != 480) {
                        throw new IllegalArgumentException("照片尺寸不匹配");
                    }
                    // Fused preview depth is computed from all frames and converted to per-pixel
                    // colours before anything is posted to the UI thread.
                    double[] depthRgb = MeasurementCalculator.previewFusion(depthFrames);
                    int[] confidence = CaptureMeasurementUtils.depthToColors(depthRgb);
                    activity.runOnUiThread(new ApplyAlignmentTask(activity, bitmap, capture, deviceSerial, hardwareD2c, rgbFrame, registration, depthRgb, confidence));
                } catch (Exception e) {
                    activity.runOnUiThread(new AlignmentFailureTask(0, activity, e));
                }
                break;
            }
        }
    }
}
