// Compile-only stand-in for an outside library's empty message list (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class Z5 implements I5 {
    public static Z5 d;
}
