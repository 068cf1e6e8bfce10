// Compile-only stand-in for an outside library's emoji metadata (dead path in this app).
package emoji;

import android.graphics.Typeface;

public class GlyphMetadata {
    public GlyphMetadata(Typeface typeface, Object metadata) {
    }
}
