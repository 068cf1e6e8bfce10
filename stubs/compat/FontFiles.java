// Compile-only stand-in for an outside library's font file mapper (dead path in this app).
package compat;

import android.content.Context;
import android.net.Uri;
import java.nio.MappedByteBuffer;

public class FontFiles {
    public static MappedByteBuffer map(Context context, Uri uri) {
        return null;
    }
}
