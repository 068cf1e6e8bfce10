// Compile-only stand-in for an outside library's component store (dead path in this app).
package support;

public class ComponentStore {
    public ComponentStore() {
    }
}
