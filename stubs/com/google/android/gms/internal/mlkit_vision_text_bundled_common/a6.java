// Compile-only stand-in for an outside library's message schema info (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class a6 {
    public a6(C5 defaultInstance, String info, Object[] objects) {
    }
}
