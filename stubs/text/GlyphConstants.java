// Compile-only stand-in for an outside library's glyph constants (dead path in this app).
package text;

public class GlyphConstants {
    public static int LEVEL;
}
