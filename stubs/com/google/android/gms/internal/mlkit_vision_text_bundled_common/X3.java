// Compile-only stand-in for an outside library's image metadata (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class X3 {
    public int b, c, d;
    public long e;
}
