/*
 * Sets the accessibility state description "Collapsed" on a layout.
 */
package app.offers;

import android.widget.LinearLayout;

public abstract class LayoutStates {
    public static void markCollapsed(LinearLayout button) {
        button.setStateDescription("Collapsed");
    }
}
