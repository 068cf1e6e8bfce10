// Compile-only stand-in for an outside library's API level constant (dead path in this app).
package trace;

public class ApiLevel {
    public static int current;
}
