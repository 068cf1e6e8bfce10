/*
 * Defines a one-field message-like type with a shared default instance registered through C5.d at
 * class load. Its method i answers numbered requests by switching on method minus one.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class l1 extends C5 {
    private static final l1 zbb;
    private I5 zbd = Z5.d;

    static {
        l1 defaultInstance = new l1();
        zbb = defaultInstance;
        C5.d(l1.class, defaultInstance);
    }

    @Override // com.google.android.gms.internal.mlkit_vision_text_bundled_common.C5
    public final Object i(int method, C5 arg1) {
        switch (method - 1) {
            case 0:
                // Request 1 always answers the constant 1, since there is no cached flag here; the
                // default branch therefore stores nothing and returns null.
                return (byte) 1;
            case 2:
                return new a6(zbb, "", new Object[]{"", k1.class});
            case 3:
                return new l1();
            case 4:
                return new d1_2(zbb);
            case 5:
                return zbb;
            default:
                return null;
        }
    }
}
