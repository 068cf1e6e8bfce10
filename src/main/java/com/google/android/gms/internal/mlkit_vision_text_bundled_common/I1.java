/*
 * Defines a message-like type whose shared default instance is built once in the static
 * initializer and passed to C5.d. Its single method i answers numbered requests by switching on
 * method minus one.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class I1 extends C5 {
    private static final I1 zbb;
    private int zbd;
    private I5 zbg = Z5.d;
    private String zbe = "";
    private float zbh;
    private String zbf = "";
    private byte zbi = 2;

    static {
        I1 defaultInstance = new I1();
        zbb = defaultInstance;
        C5.d(I1.class, defaultInstance);
    }

    @Override // com.google.android.gms.internal.mlkit_vision_text_bundled_common.C5
    public final Object i(int method, C5 arg1) {
        byte b = 1;
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zbi);
            case 2:
                return new a6(zbb, "", new Object[]{"", "", "", "", O4.class, ""});
            case 3:
                return new I1();
            case 4:
                return new d1_2(zbb);
            case 5:
                return zbb;
            default:
                if (arg1 == null) {
                    b = 0;
                }
                // Stores 1 when arg1 is non-null and 0 when it is null. Before any such call, case
                // 0 reports the initial value 2 held in zbi.
                this.zbi = b;
                return null;
        }
    }
}
