// Compile-only stand-in for an outside library's emoji metadata (dead path in this app).
package androidx.emoji2.text;

import flatbuffer.FlatTable;

public class l_2 {
    public int c;

    public FlatTable c() {
        return null;
    }
}
