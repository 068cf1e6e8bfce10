// Compile-only stand-in for an outside library's font callback (dead path in this app).
package app.ocr;

public class FontCallback {
}
