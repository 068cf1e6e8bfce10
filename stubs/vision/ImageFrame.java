// Compile-only stand-in for an outside library's image frame (dead path in this app).
package vision;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.U1;

public class ImageFrame {
    public ImageFrame(byte[] data, long timestampMs, U1 size, int format) {
    }
}
