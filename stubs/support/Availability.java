// Compile-only stand-in for an outside library's availability check (dead path in this app).
package support;

public class Availability {
    public static Availability INSTANCE;
}
