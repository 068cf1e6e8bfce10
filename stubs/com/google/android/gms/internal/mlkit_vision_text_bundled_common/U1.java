// Compile-only stand-in for an outside library's image size (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class U1 {
    public U1(int width, int height) {
    }
}
