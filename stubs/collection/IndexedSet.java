// Compile-only stand-in for an outside library's indexed set (dead path in this app).
package collection;

public class IndexedSet {
    public IndexedSet(int capacity) {
    }
}
