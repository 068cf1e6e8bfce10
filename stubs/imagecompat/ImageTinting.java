// Compile-only stand-in for an outside library's image view tint helper (dead path in this app).
package imagecompat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public class ImageTinting {
    public static void setTintList(ImageView view, ColorStateList tint) {
    }

    public static void setTintMode(ImageView view, PorterDuff.Mode mode) {
    }
}
