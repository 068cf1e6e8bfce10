// Compile-only stand-in for an outside library's text mapping function (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public interface j3 {
    String d(Object obj);
}
