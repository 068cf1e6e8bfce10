// Compile-only stand-in for an outside library's payload encoding name (dead path in this app).
package encoding;

public class DataEncoding {
    public DataEncoding(String name) {
    }
}
