/*
 * Checks five depth frames and a region of interest, passes them to a Python bridge module for
 * measurement or a fused preview, and computes two statistics in plain Java. The measure path
 * clamps or defaults the region and returns a rejected result for a wrong frame count, disabled
 * depth-to-colour registration or a wrongly sized frame. Otherwise it sends the depth arrays and
 * both timestamp series to the bridge, adds the registration mapping to the JSON reply and parses
 * that into a MeasurementResult. Both bridge entry points are static synchronized, so bridge calls
 * made through them run one at a time.
 */
package unnamed;

import com.chaquo.python.PyObject;
import com.garnonex.astra.dramedex.ProtectedAlgorithms;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public abstract class MeasurementCalculator {

    public static synchronized MeasurementResult measure(
            List<DepthFrame> rawFrames,
            FrameRect requestedRoi,
            boolean depthToColorEnabled,
            DepthRegistrationResult registrationContext,
            String algorithmVersion) {
        // A null region defaults to the centred box (160,120)-(480,360), half the frame in each
        // direction. A given region is clamped, so it always has positive size.
        final FrameRect roi = requestedRoi != null
                ? requestedRoi.clampToScreen()
                : new FrameRect(160, 120, 480, 360);
        if (rawFrames == null || rawFrames.size() != 5) {
            return MeasurementResult.ofRejected(roi, "必须恰好提供 5 帧深度数据");
        }
        // Registration must be enabled on the context and requested by the caller; if either is
        // missing, the call rejects before any frame is read.
        if (registrationContext == null || !registrationContext.enabled || !depthToColorEnabled) {
            return MeasurementResult.ofRejected(roi, "Depth-to-Color 未启用，RGB 框无法可靠映射深度");
        }
        short[][] depthFrames = new short[5][];
        long[] colorTimestampsNanos = new long[depthFrames.length];
        long[] depthTimestampsNanos = new long[depthFrames.length];
        for (int index = 0; index < depthFrames.length; index++) {
            DepthFrame frame = rawFrames.get(index);
            // Each frame must hold exactly 307200 samples (640×480); the first bad or null frame
            // rejects the whole set.
            if (frame == null || frame.depthMm == null
                    || frame.depthMm.length != 307200) {
                return MeasurementResult.ofRejected(roi, "深度帧尺寸不是 640×480");
            }
            depthFrames[index] = frame.depthMm;
            colorTimestampsNanos[index] = frame.rgbHostTimestampNs;
            depthTimestampsNanos[index] = frame.depthHostTimestampNs;
        }
        try {
            // The frame array is cast to Object so it travels as one argument instead of being
            // spread as varargs. The ROI is passed as [left, top, right, bottom], followed by a
            // constant true, the offsets, the message and the version.
            PyObject raw = ProtectedAlgorithms.module("android_measurement_bridge").callAttr(
                    "measure",
                    (Object) depthFrames,
                    colorTimestampsNanos,
                    depthTimestampsNanos,
                    new int[] {roi.left, roi.top, roi.right, roi.bottom},
                    true,
                    registrationContext.offsetX,
                    registrationContext.offsetY,
                    registrationContext.message,
                    algorithmVersion);
            // The bridge reply is read as JSON text. The registration provenance, offsets and
            // message are attached under quick_alignment_mapping, with metric_calibration fixed to
            // false, before the result is parsed.
            JSONObject json = new JSONObject(raw.toString());
            JSONObject mapping = new JSONObject();
            mapping.put("model", registrationContext.provenance);
            mapping.put("offset_x", registrationContext.offsetX);
            mapping.put("offset_y", registrationContext.offsetY);
            mapping.put("numerical_profile_provenance", registrationContext.message);
            mapping.put("metric_calibration", false);
            json.put("quick_alignment_mapping", mapping);
            return MeasurementResult.fromJson(json.toString(), rawFrames, roi);
        } catch (Throwable cause) {
            return MeasurementResult.ofRejected(
                    roi,
                    "Windows V6 C++ 同源内核执行失败（未回退旧算法）："
                            + cause.getClass().getSimpleName()
                            + (cause.getMessage() == null || cause.getMessage().isEmpty()
                            ? "" : "：" + cause.getMessage()));
        }
    }

    public static synchronized double[] previewFusion(List<DepthFrame> rawFrames) {
        // Unlike measure, a wrong frame count throws IllegalArgumentException instead of returning
        // a result, and frame sizes are not checked. The bridge returns bytes that
        // CaptureMeasurementUtils decodes into doubles.
        if (rawFrames == null || rawFrames.size() != 5) {
            throw new IllegalArgumentException("点云预览需要完整五帧");
        }
        short[][] frames = new short[rawFrames.size()][];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = rawFrames.get(index).depthMm;
        }
        PyObject raw = ProtectedAlgorithms.module("android_measurement_bridge").callAttr("preview_fusion", (Object) frames);
        return CaptureMeasurementUtils.decodeFusedDepth(raw.toJava(byte[].class));
    }


    /** Median depth at pixel (x, y) over all frames, ignoring 0 and 65535 readings. */
    public static int medianDepthAt(List<DepthFrame> frames, int x, int y) {
        int[] values = new int[frames.size()];
        int imagePixel = y * 640 + x;
        int count = 0;
        for (DepthFrame frame : frames) {
            // Masking with 0xffff reads the short as unsigned, so depths above 32767 do not turn
            // negative.
            int depth = frame.depthMm[imagePixel] & 0xffff;
            // Readings of 0 and 65535 are skipped. Valid ones are packed at the front of the
            // array, and only that prefix is sorted.
            if (depth > 0
                    && depth < 65535) {
                values[count++] = depth;
            }
        }
        if (count == 0) return 0;
        Arrays.sort(values, 0, count);
        // Even counts take the upper middle: valid depths {900, 1000, 1100, 1200} give index 2, so
        // 1100. No valid reading gives 0.
        return values[count / 2];
    }

    /** Interpolated 95th percentile of the colour/depth timestamp skew, in milliseconds. */
    public static double percentile95Error(List<DepthFrame> frames) {
        double[] values = new double[frames.size()];
        int count = 0;
        for (DepthFrame frame : frames) {
            // Frames missing either timestamp (zero or negative) are left out, so fewer samples
            // than frames may be used; if none remain, the result is NaN.
            if (frame.rgbHostTimestampNs > 0L && frame.depthHostTimestampNs > 0L) {
                values[count++] = Math.abs(frame.rgbHostTimestampNs - frame.depthHostTimestampNs)
                        / 1_000_000d;
            }
        }
        if (count == 0) return Double.NaN;
        Arrays.sort(values, 0, count);
        // Linear interpolation between neighbouring ranks: with 5 samples the rank is 3.8, giving
        // 0.2 × values[3] + 0.8 × values[4]. A single sample returns itself.
        double rank = 0.95d * (count - 1);
        int lower = (int) Math.floor(rank);
        int upper = Math.min(count - 1, lower + 1);
        double weight = rank - lower;
        return values[lower] * (1d - weight) + values[upper] * weight;
    }
}
