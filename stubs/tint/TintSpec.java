// Compile-only stand-in for an outside library's tint spec (dead path in this app).
package tint;

public class TintSpec {
}
