// Compile-only stand-in for an outside library's text parcel (dead path in this app).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import app.immutable.RegularImmutableList;

public class g4 {
    public g4(String text, RegularImmutableList lines) {
    }
}
