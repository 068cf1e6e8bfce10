// Compile-only stand-in for an outside library's drawable tint helper (dead path in this app).
package tint;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableUtil {
    public static void fixDrawable(Drawable drawable) {
    }

    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        return null;
    }
}
