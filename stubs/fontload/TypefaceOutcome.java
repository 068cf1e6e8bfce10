// Compile-only stand-in for an outside library's typeface load outcome (dead path in this app).
package fontload;

import android.graphics.Typeface;

public class TypefaceOutcome {
    public int resultCode;
    public Typeface typeface;
}
