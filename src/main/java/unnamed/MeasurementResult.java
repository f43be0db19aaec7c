/*
 * Immutable snapshot of one measurement, built either from the kernel's result JSON (fromJson) or
 * as a result with no geometry (ofRejected). fromJson reads quality and geometry fields and asks
 * VirtualBoxParser whether a full cuboid is present. It also computes two values from the raw
 * frames through MeasurementCalculator: the median seed depth and the pairing skew percentile.
 * Both lists are copied into unmodifiable lists, so later changes to the caller's lists do not
 * show here.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One measurement as the screens and the run files read it. fromJson takes the kernel's result:
 * quality_level, quality_gate (its own level and the reason lists), logistics_geometry (dimensions,
 * cuboid corners, fit details) and the label, warnings and error; json keeps the raw text.
 */
public final class MeasurementResult {
    public final FrameRect roi;
    public final String json;
    public final String registrationJson;
    public final String level;
    public final List<String> reasonCodes;
    public final boolean released;
    public final boolean hasCuboid;
    public final double lengthMm;
    public final double widthMm;
    public final double heightMm;
    public final double volumeL;
    public final String reason;
    public final String diagnosisNote;
    public final String fitMode;
    public final String geometryClass;
    public final String unitLabel;
    public final boolean formalEligible;
    public final int centerX;
    public final int centerY;
    /** Median depth in mm at the seed pixel over the five frames. */
    public final int seedDepthMm;
    public final int connectedPoints;
    public final int planeSupport0;
    public final int planeSupport1;
    public final double pairAngleDeg;
    public final double unmeasuredRatio;
    public final double highConfidence;
    public final double depthSpreadMm;
    /** 95th percentile of the RGB/depth pairing skew in ms. */
    public final double pairingP95Ms;
    public final List<String> notes;

    public MeasurementResult(FrameRect roi, String json, String level, List<String> reasonCodes,
                             boolean released, boolean hasCuboid, double lengthMm, double widthMm,
                             double heightMm, double volumeL, String reason, String diagnosisNote,
                             String fitMode, String geometryClass, String unitLabel,
                             boolean formalEligible, int centerX, int centerY, int seedDepthMm,
                             int connectedPoints, int planeSupport0, int planeSupport1,
                             double pairAngleDeg, double unmeasuredRatio, double highConfidence,
                             double depthSpreadMm, double pairingP95Ms, List<String> notes) {
        this.roi = roi;
        this.json = json;
        // registrationJson holds the same text as json.
        this.registrationJson = json;
        this.level = level;
        // Copying into a new ArrayList means a null reasonCodes or notes list throws
        // NullPointerException here.
        this.reasonCodes = Collections.unmodifiableList(new ArrayList<>(reasonCodes));
        this.released = released;
        this.hasCuboid = hasCuboid;
        this.lengthMm = lengthMm;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.volumeL = volumeL;
        this.reason = reason;
        this.diagnosisNote = diagnosisNote;
        this.fitMode = fitMode;
        this.geometryClass = geometryClass;
        this.unitLabel = unitLabel;
        this.formalEligible = formalEligible;
        this.centerX = centerX;
        this.centerY = centerY;
        this.seedDepthMm = seedDepthMm;
        this.connectedPoints = connectedPoints;
        this.planeSupport0 = planeSupport0;
        this.planeSupport1 = planeSupport1;
        this.pairAngleDeg = pairAngleDeg;
        this.unmeasuredRatio = unmeasuredRatio;
        this.highConfidence = highConfidence;
        this.depthSpreadMm = depthSpreadMm;
        this.pairingP95Ms = pairingP95Ms;
        this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
    }

    /** A result with no geometry; reason says why. */
    public static MeasurementResult ofRejected(FrameRect roi, String reason) {
        // Missing measurements are NaN and counts are 0, and json is null. The centre is the ROI
        // midpoint by integer division: left 100 and right 300 give 200, left 100 and right 301
        // also give 200. A null roi throws here.
        return new MeasurementResult(roi, null, "rejected", Collections.singletonList("measurement_rejected"),
                false, false, Double.NaN, Double.NaN, Double.NaN, Double.NaN, reason, "rejected",
                "none", "none", "none", false, (roi.left + roi.right) / 2, (roi.top + roi.bottom) / 2,
                0, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                Collections.emptyList());
    }

    /**
     * Throws JSONException if the text is not an object or if quality_gate or logistics_geometry
     * is absent. Every other field is optional: optDouble without a default yields NaN, and
     * strings fall back to "", "unknown" or "bounding_cuboid".
     */
    public static MeasurementResult fromJson(String json, List<DepthFrame> frames, FrameRect roi)
            throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject gate = root.getJSONObject("quality_gate");
        JSONObject geometry = root.getJSONObject("logistics_geometry");
        // The seed defaults to the ROI centre and is kept inside the frame for the depth lookup.
        int centerX = Math.max(0, Math.min(639, geometry.optInt("seed_x", (roi.left + roi.right) / 2)));
        int centerY = Math.max(0, Math.min(479, geometry.optInt("seed_y", (roi.top + roi.bottom) / 2)));
        // released comes from logistics_geometry.accepted, not from quality_level. hasCuboid is
        // true only when VirtualBoxParser finds eight corners of three finite values each.
        return new MeasurementResult(roi, json, root.optString("quality_level", ""),
                strings(gate.optJSONArray("reason_codes")), geometry.optBoolean("accepted", false),
                VirtualBoxParser.parse(root).box != null,
                geometry.optDouble("length_mm"), geometry.optDouble("width_mm"),
                geometry.optDouble("height_mm"), geometry.optDouble("volume_liters"),
                root.optString("error", ""), root.optString("measurement_label", ""),
                geometry.optString("geometry_method", "unknown"),
                geometry.optString("geometry_class", "unknown"),
                geometry.optString("volume_semantics", "bounding_cuboid"),
                root.optBoolean("formal_eligible", false), centerX, centerY,
                MeasurementCalculator.medianDepthAt(frames, centerX, centerY),
                geometry.optInt("selected_pixels", 0), geometry.optInt("first_plane_support", 0),
                geometry.optInt("second_plane_support", 0), geometry.optDouble("plane_angle_deg"),
                geometry.optDouble("seed_plane_residual_mm"), geometry.optDouble("stable_pixel_ratio"),
                geometry.optDouble("temporal_spread_p95_mm"),
                MeasurementCalculator.percentile95Error(frames), strings(root.optJSONArray("warnings")));
    }

    /**
     * Returns a new mutable list. A null array yields an empty list rather than null.
     */
    public static List<String> strings(JSONArray array) {
        ArrayList<String> values = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            // optString converts non-string elements to text, so a numeric reason code still
            // appears in the list.
            values.add(array.optString(index));
        }
        return values;
    }
}
