/*
 * Holds a depth-to-colour pixel offset, flags, and text describing where it came from, and picks
 * one for a device. forSerial gives a baseline from the serial and from whether hardware
 * registration is on. resolve applies a narrower override on top of that baseline.
 */
package unnamed;

public final class DepthRegistrationResult {
    public final boolean enabled;
    public final boolean matched;
    public final String message;
    public final int offsetX;
    public final int offsetY;
    public final String provenance;

    public DepthRegistrationResult(int offsetX, int offsetY, String message, boolean matched, boolean enabled, String provenance) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.message = message;
        this.matched = matched;
        this.enabled = enabled;
        this.provenance = provenance;
    }

    // A trial offset applies to one serial whose colour stream was observed mirrored; otherwise the per-serial default.
    public static DepthRegistrationResult resolve(String deviceSerial, boolean hardwareD2c, boolean hardwareMirrorObserved, String hardwareProvenance) {
        DepthRegistrationResult baseline = forSerial(deviceSerial, hardwareD2c);
        // Serials are trimmed and a null counts as empty, so surrounding spaces still match.
        String normalizedSerial = deviceSerial != null ? deviceSerial.trim() : "";
        // All four conditions must hold; for example, the right serial with an unmirrored stream
        // falls back to the baseline.
        if (hardwareD2c && "18042020314".equals(normalizedSerial) && hardwareMirrorObserved && "pro_sm_18042020314_uvc_raw_mirror_observed_v1".equals(hardwareProvenance)) {
            return new DepthRegistrationResult(-40, 0, "pro_sm_18042020314_uvc_two_scene_residual_v1_trial_unverified", true, true, "pro_sm_18042020314_uvc_two_scene_residual_v1_trial_unverified");
        }
        return baseline;
    }

    public static DepthRegistrationResult forSerial(String deviceSerial, boolean hardwareD2c) {
        // Without hardware registration, the result is disabled and unmatched, with a zero offset.
        if (!hardwareD2c) {
            return new DepthRegistrationResult(0, 0, "depth_to_color_registration_unavailable", false, false, "depth_to_color_registration_unavailable");
        }
        if ("17010510506".equals(deviceSerial != null ? deviceSerial.trim() : "")) {
            return new DepthRegistrationResult(-8, -1, "Windows V5 fixture for Astra serial 17010510506", true, true, "Windows V5 fixture for Astra serial 17010510506");
        }
        // An unknown serial keeps registration enabled but unmatched, with a zero offset.
        return new DepthRegistrationResult(0, 0, "registered_depth_zero_residual_unverified_for_this_serial", false, true, "registered_depth_zero_residual_unverified_for_this_serial");
    }
}
