package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the virtual box from a result JSON: logistics_geometry.cuboid_corners_mm and the
 * intrinsics the kernel used. Missing intrinsics fall back to the nominal ones the capture stores.
 */
public final class VirtualBoxParser {
    public static Calibration parse(JSONObject result) {
        JSONObject intrinsics = result == null ? null : result.optJSONObject("intrinsics");
        double fx = intrinsics == null ? 570.342166 : intrinsics.optDouble("fx", 570.342166);
        double fy = intrinsics == null ? 570.341947 : intrinsics.optDouble("fy", 570.341947);
        double cx = intrinsics == null ? 320.0 : intrinsics.optDouble("cx", 320.0);
        double cy = intrinsics == null ? 240.0 : intrinsics.optDouble("cy", 240.0);
        JSONObject geometry = result == null ? null : result.optJSONObject("logistics_geometry");
        JSONArray corners = geometry == null ? null : geometry.optJSONArray("cuboid_corners_mm");
        // A box needs exactly eight finite corners of three values; anything else means no box.
        if (corners == null || corners.length() != 8) {
            return new Calibration(null, fx, fy, cx, cy);
        }
        double[][] box = new double[8][3];
        for (int corner = 0; corner < 8; corner++) {
            JSONArray point = corners.optJSONArray(corner);
            if (point == null || point.length() != 3) {
                return new Calibration(null, fx, fy, cx, cy);
            }
            for (int axis = 0; axis < 3; axis++) {
                box[corner][axis] = point.optDouble(axis);
                if (!Double.isFinite(box[corner][axis])) {
                    return new Calibration(null, fx, fy, cx, cy);
                }
            }
        }
        return new Calibration(box, fx, fy, cx, cy);
    }
}
