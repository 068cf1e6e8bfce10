// Compile-only stand-in for an outside library's trace sections (dead path in this app).
package trace;

public class Tracing {
    public static void beginSection(String name) {
    }

    public static void endSection() {
    }
}
