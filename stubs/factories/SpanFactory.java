// Compile-only stand-in for an outside library's emoji span factory (dead path in this app).
package factories;

public class SpanFactory {
}
