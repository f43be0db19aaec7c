/*
 * Builds kernel-style JSON results for one fixed box and checks three things: how
 * MeasurementResult parses them, how the measurement screen shows an accepted one, and how
 * CaptureMeasurementUtils.buildQualityAssessment turns gate levels and reason codes into notes and
 * references. QuickAlignmentTest also uses kernelResult, so its shape is shared fixture data. Each
 * test's screen is torn down through Screens.destroy.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CaptureMeasurementUtils;
import unnamed.DepthRegistrationResult;
import unnamed.FrameRect;
import unnamed.MeasurementResult;
import unnamed.ReferenceInfo;
import unnamed.VirtualBoxParser;

@RunWith(RobolectricTestRunner.class)
public final class MeasurementResultTest {
    @After
    public void tearDown() {
        // Screens.destroy handles a null controller, so this is harmless for tests that never
        // launch a screen.
        Screens.destroy();
    }

    /** A kernel result of a 400 x 300 x 200 mm box standing 1 m in front of the camera. */
    static JSONObject kernelResult(String level, String... reasons) throws Exception {
        JSONArray corners = new JSONArray();
        for (int corner = 0; corner < 8; corner++) {
            // The three low bits of the corner index pick each coordinate. Bit 0 gives x of -200
            // or 200, bit 1 gives y of -100 or 100, and bit 2 gives z of 1000 or 1300. For
            // example, corner 5 (binary 101) becomes (200, -100, 1300).
            corners.put(new JSONArray(new double[] {(corner & 1) * 400 - 200, (corner >> 1 & 1) * 200 - 100,
                    1000 + (corner >> 2 & 1) * 300}));
        }
        JSONObject gate = new JSONObject().put("level", level).put("reason_codes", new JSONArray(reasons));
        // The other reason lists are present but empty, so only the level and reason_codes differ
        // between cases.
        for (String key : new String[] {"hard_fail_reasons", "retry_reasons", "warning_reasons", "device_reasons"}) {
            gate.put(key, new JSONArray());
        }
        // quality_level and the gate's level start equal; one test later overwrites the gate level
        // to make them disagree.
        return new JSONObject().put("quality_level", level).put("quality_gate", gate).put("logistics_geometry", new JSONObject()
                .put("accepted", true).put("length_mm", 400).put("width_mm", 300).put("height_mm", 200)
                .put("volume_liters", 24).put("cuboid_corners_mm", corners).put("geometry_method", "two_visible_planes_v1"));
    }

    static MeasurementResult result(JSONObject json) throws Exception {
        // The region is the same 200,120 to 440,380 frame-pixel rectangle that the screen tests
        // drag, over the five flat frames from Screens.frames.
        return MeasurementResult.fromJson(json.toString(), Screens.frames(), new FrameRect(200, 120, 440, 380));
    }

    @Test
    public void acceptedKernelResultIsShownWithItsBox() throws Exception {
        AppStart.syncClock();
        MeasurementActivity activity = Screens.launch();
        JSONObject json = kernelResult("accepted");
        MeasurementResult result = result(json);
        // The seed depth equals the flat 1000 mm that every frame holds at every pixel.
        assertEquals(1000, result.seedDepthMm);
        activity.showResult(result, new File("run_0001"), "run_0001", VirtualBoxParser.parse(json),
                DepthRegistrationResult.forSerial(Screens.SERIAL, true), false);
        assertEquals("参考结果已保存\n长 400 mm · 宽 300 mm · 高 200 mm · 体积 24.00 L\n"
                + "以下为试用参考尺寸，请核对物体边界；设备精度待验证，不用于计费。", activity.resultText.getText().toString());
        // Twelve index pairs are the edges of the eight-cornered cuboid, and each corner becomes
        // one depth point.
        assertEquals(12, activity.previewView.lineIndexPairs.length);
        assertEquals(8, activity.previewView.depthPoints.length);
        assertTrue(activity.reselectButton.isEnabled());
    }

    @Test
    public void qualityAssessmentSortsEvidenceIntoNotes() throws Exception {
        ReferenceInfo clean = CaptureMeasurementUtils.buildQualityAssessment(result(kernelResult("accepted")));
        assertTrue(clean.isReference);
        assertFalse(clean.needsReview);

        // A motion code is listed before the ground-plane code, yet the expected note concerns the
        // bottom face and height, so the ground-plane evidence decides the note here.
        ReferenceInfo groundBeforeMotion = CaptureMeasurementUtils.buildQualityAssessment(result(kernelResult(
                "accepted_with_warning", "burst_contains_one_gross_motion_transition", "ground_plane_cuts_through_target")));
        assertTrue(groundBeforeMotion.needsReview);
        assertEquals("底面或高度可能不准，请重点核对。仅供参考，不用于计费。", groundBeforeMotion.detail);

        JSONObject mismatched = kernelResult("accepted");
        // Only the gate level is changed, so it no longer matches quality_level; the result is the
        // single invalid-evidence reference and its note.
        mismatched.getJSONObject("quality_gate").put("level", "rejected");
        ReferenceInfo invalid = CaptureMeasurementUtils.buildQualityAssessment(result(mismatched));
        assertEquals(List.of("quality_evidence_invalid"), invalid.references);
        assertEquals("本次检查信息不完整，请核对结果。仅供参考，不用于计费。", invalid.detail);

        JSONObject unknownLevel = kernelResult("experimental");
        // containsAll is used because an unsupported level combined with unaccepted geometry may
        // add further references beyond these two.
        unknownLevel.getJSONObject("logistics_geometry").put("accepted", false);
        ReferenceInfo unsupported = CaptureMeasurementUtils.buildQualityAssessment(result(unknownLevel));
        assertTrue(unsupported.references.containsAll(List.of("source_geometry_not_accepted", "source_quality_not_supported")));

        // A rejected result carries no geometry, so it is not a reference and reports only the
        // missing-geometry code.
        ReferenceInfo rejected = CaptureMeasurementUtils.buildQualityAssessment(
                MeasurementResult.ofRejected(new FrameRect(0, 0, 100, 100), "内核不可用"));
        assertFalse(rejected.isReference);
        assertEquals(List.of("geometry_missing_or_invalid"), rejected.references);
    }
}
