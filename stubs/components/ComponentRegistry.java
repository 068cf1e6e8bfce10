// Compile-only stand-in for an outside library's component registry (dead path in this app).
package components;

public interface ComponentRegistry {
    Object get(Class cls);
}
