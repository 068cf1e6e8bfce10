// Compile-only stand-in for an outside library's immutable map (dead path in this app).
package app.immutable;

public class ImmutableMap {
    public int size;
    public Object[] array;

    public static ImmutableMap create(int size, Object[] array, Object builder) {
        return null;
    }

    public boolean containsKey(Object key) {
        return false;
    }

    public Object get(Object key) {
        return null;
    }
}
