// Compile-only stand-in for an outside library's adapter wrapper (dead path in this app).
package provider;

public interface ValueProvider {
    Object wrapAdapter(Object adapter);
}
