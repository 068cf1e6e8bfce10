// Compile-only stand-in for an outside library's message list interface (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public interface I5 {
}
