// Compile-only stand-in for an outside library's startup check (dead path in this app).
package common;

public class Startup {
    public static void check() {
    }
}
