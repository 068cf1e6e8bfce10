// Compile-only stand-in for an outside library's clock (dead path in this app).
package components;

public interface Clock {
    default long timestamp() {
        return 0;
    }
}
