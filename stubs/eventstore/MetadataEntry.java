// Compile-only stand-in for an outside library's event metadata entry (dead path in this app).
package eventstore;

public class MetadataEntry {
    public String key, value;
}
