// Compile-only stand-in for an outside library's scanner options (dead path in this app).
package scanning;

public class ScannerOptions {
}
