/*
 * Builds the shared header-and-body layout for the three-step calibration flow and updates it as
 * the step changes. The constructor makes a vertical root with four parts in order. A top row
 * holds a back or exit button, a title that takes the spare width, and an options button or a
 * blank spacer. Below it come a row of three progress bars and a live-region description. An image
 * container takes all remaining height, and a footer sits at the bottom. updateStep rewrites the
 * title, its spoken description, the instruction text and the bar colours. dp converts sizes
 * through the activity's display metrics.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CalibrationHeader {
    public final Activity activity;
    public final LinearLayout rootLayout;
    public final TextView titleView;
    public final TextView descriptionView;
    /**
     * One bar per calibration step; updateStep fills bars whose index is below the current step
     * number.
     */
    public final View[] progressBars = new View[3];
    /**
     * Given weight 1 and zero height, it stretches over whatever height the top row, progress row,
     * description and footer leave.
     */
    public final FrameLayout imageContainer;
    public final LinearLayout footerLayout;
    public final View actionView;

    public CalibrationHeader(Activity activity, int step, String instruction,
                             Runnable closeAction,
                             AlignmentAction optionsAction) {
        this.activity = activity;
        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(dp(16), dp(12), dp(16), dp(16));
        rootLayout.setBackgroundColor(0xfff7fbfe);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(CaptureMeasurementUtils.createActionButton(activity, true,
                        step == 1 ? "退出校准" : "返回上一步", closeAction),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        titleView = new TextView(activity);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(0xff183b4e);
        titleView.setPadding(dp(12), 0, dp(8), 0);
        topRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // With no options action, a blank 48dp view holds the slot, so the title's weighted width
        // is the same with or without the button.
        actionView = optionsAction == null ? new View(activity)
                : CaptureMeasurementUtils.createActionButton(activity, false, "校准选项", optionsAction);
        topRow.addView(actionView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        rootLayout.addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout progressRow = new LinearLayout(activity);
        for (int i = 0; i < progressBars.length; i++) {
            progressBars[i] = new View(activity);
            // The bars are hidden from accessibility services; progress is spoken through the
            // title's content description instead.
            progressBars[i].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, dp(3), 1);
            // Only the gaps between bars get a margin, so three equal-weight bars share the row
            // with two 6dp gaps.
            if (i > 0) {
                p.leftMargin = dp(6);
            }
            progressRow.addView(progressBars[i], p);
        }
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = dp(12);
        rootLayout.addView(progressRow, progressParams);

        descriptionView = new TextView(activity);
        descriptionView.setTextSize(15);
        descriptionView.setTextColor(0xff607789);
        descriptionView.setLineSpacing(dp(2), 1);
        descriptionView.setPadding(0, dp(14), 0, dp(14));
        // Polite live region, so a screen reader announces new instructions after each updateStep.
        descriptionView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        rootLayout.addView(descriptionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        imageContainer = new FrameLayout(activity);
        imageContainer.setBackground(CaptureMeasurementUtils.createRoundedBackground(activity,
                0xff081722, 18, false));
        CaptureMeasurementUtils.flattenView(imageContainer);
        rootLayout.addView(imageContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        footerLayout = new LinearLayout(activity);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(footerLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called last because it needs titleView, descriptionView and every progress bar to exist
        // already.
        updateStep(step, instruction);
    }

    public final int dp(int value) {
        return CaptureMeasurementUtils.dpToPixels(activity, value);
    }

    /**
     * Any step other than 1 or 2 shows the step-3 title. For example, step 2 gives the second
     * title and colours bars 0 and 1 in the active colour, leaving bar 2 in the inactive colour.
     */
    public final void updateStep(int step, String instruction) {
        String title = step == 1 ? "1 / 3  拍摄"
                : step == 2 ? "2 / 3  选物体" : "3 / 3  对齐";
        titleView.setText(title);
        titleView.setContentDescription("校准第 " + step + " 步，共 3 步");
        descriptionView.setText(instruction);
        for (int i = 0; i < progressBars.length; i++) {
            progressBars[i].setBackground(CaptureMeasurementUtils.createRoundedBackground(activity,
                    i < step ? 0xff54d5ef : 0xffdfe9f0, 2, false));
        }
    }
}
