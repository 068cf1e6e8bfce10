// Compile-only stand-in for an outside library's styled attributes wrapper (dead path in this app).
package core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

public class StyledAttributes {
    public Object array;

    public static StyledAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return null;
    }

    public ColorStateList getColorStateList(int index) {
        return null;
    }

    public void recycle() {
    }
}
