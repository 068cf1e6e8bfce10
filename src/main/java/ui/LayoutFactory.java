/*
 * Static helpers turn dp values into pixels using the display density and build bare
 * LinearLayouts, equal-share layout params, rounded solid backgrounds and square spacers.
 * ViewFactory builds its widgets on top of these.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// The plain layouts, sizes and backgrounds that the screens, cards and overlays are built from.
public final class LayoutFactory {
    /**
     * Rounds to the nearest pixel: 24 dp at density 2.75 is 66 px, and 1 dp at density 1.5 is 1.5,
     * which rounds to 2 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout createColumn(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createRow(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    // A new object each call, because callers set margins on it.
    public static LinearLayout.LayoutParams defaultParams() {
        // A width of 0 with weight 1 lets a horizontal parent share its leftover space among
        // weighted children, so two such children each get half.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    public static GradientDrawable roundedBackground(Context context, int argb, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(argb);
        background.setCornerRadius(dp(context, radiusDp));
        return background;
    }

    public static void addSpacer(ViewGroup parent, int size) {
        int px = dp(parent.getContext(), size);
        // A blank square of size by size dp, so it works as a gap in either a column or a row.
        parent.addView(new View(parent.getContext()), new ViewGroup.LayoutParams(px, px));
    }
}
