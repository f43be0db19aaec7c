/*
 * Draws a centred icon with one round-capped paint two dp wide: a left-pointing arrow when
 * backward is set, otherwise three stacked dots. All sizes derive from a six dp unit, so the icon
 * scales with screen density.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The header's icon button: a back arrow, or three dots for the options menu. */
public final class ArrowIconView extends View {
    public final boolean backward;
    public final Activity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArrowIconView(Context context, boolean backward, Activity activity) {
        super(context);
        this.backward = backward;
        this.activity = activity;
        paint.setColor(0xff183b4e);
        paint.setStrokeWidth(CaptureMeasurementUtils.dpToPixels(activity, 2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        float unit = CaptureMeasurementUtils.dpToPixels(activity, 6);
        if (backward) {
            // The shaft spans two units, and both heads start at its left end and rise or fall one
            // unit to the centre column.
            canvas.drawLine(x - unit, y, x + unit, y, paint);
            canvas.drawLine(x - unit, y, x, y - unit, paint);
            canvas.drawLine(x - unit, y, x, y + unit, paint);
        } else {
            // At density 2 the unit is 12 px, so the dots sit 12 px apart with a 3 px radius.
            for (int dot = -1; dot <= 1; dot++) {
                canvas.drawCircle(x, y + dot * unit, unit / 4f, paint);
            }
        }
    }
}
