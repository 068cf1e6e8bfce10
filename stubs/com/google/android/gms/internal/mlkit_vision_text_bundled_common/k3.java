// Compile-only stand-in for an outside library's remote exception (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public class k3 {
}
