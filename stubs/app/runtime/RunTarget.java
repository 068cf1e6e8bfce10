// Compile-only stand-in for an outside library's run target (dead path in this app).
package app.runtime;

public class RunTarget {
}
