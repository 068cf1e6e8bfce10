// Compile-only stand-in for an outside library's time source (dead path in this app).
package backends;

public class TimeSource {
}
