// Compile-only stand-in for an outside library's glyph test (dead path in this app).
package text;

import android.text.TextPaint;

public class GlyphTester {
    public static boolean hasGlyph(TextPaint paint, String text) {
        return false;
    }
}
