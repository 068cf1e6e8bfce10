// Compile-only stand-in for an outside library's drawable tinter (dead path in this app).
package tint;

import android.graphics.drawable.Drawable;

public class DrawableTinter {
    public static void applyTint(Drawable drawable, TintSpec tint, int[] state) {
    }
}
