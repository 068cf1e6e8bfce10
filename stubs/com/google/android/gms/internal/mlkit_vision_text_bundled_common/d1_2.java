// Compile-only stand-in for an outside library's message builder (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class d1_2 {
    public d1_2(C5 defaultInstance) {
    }
}
