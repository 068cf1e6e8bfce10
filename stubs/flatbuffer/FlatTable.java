// Compile-only stand-in for an outside library's flat buffer table (dead path in this app).
package flatbuffer;

import java.nio.ByteBuffer;

public class FlatTable {
    public ByteBuffer buffer;
    public int position;

    public int fieldOffset(int field) {
        return 0;
    }
}
