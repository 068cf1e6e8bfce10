// Compile-only stand-in for an outside library's drawable loader (dead path in this app).
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableLoader {
    public static Drawable load(Context context, int resId) {
        return null;
    }
}
