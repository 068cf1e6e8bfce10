// Compile-only stand-in for an outside library's font metadata reader (dead path in this app).
package compat;

import java.nio.MappedByteBuffer;

public class MetadataReader {
    public static Object read(MappedByteBuffer buffer) {
        return null;
    }
}
