// Compile-only stand-in for an outside library's database name factory (dead path in this app).
package storage;

public class DbNameFactory {
    public static DbNameFactory INSTANCE;

    public Object get() {
        return null;
    }
}
