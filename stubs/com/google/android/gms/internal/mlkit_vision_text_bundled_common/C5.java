// Compile-only stand-in for an outside library's message base class (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public abstract class C5 {
    public static void d(Class cls, C5 defaultInstance) {
    }

    public abstract Object i(int method, C5 arg);
}
