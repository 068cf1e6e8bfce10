// Compile-only stand-in for an outside library's typeface factory (dead path in this app).
package fontload;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceFactory {
    public static TypefaceFactory INSTANCE;

    public Typeface create(Context context, FontEntry[] fonts, int style) {
        return null;
    }
}
