// Compile-only stand-in for an outside library's emoji span factory (dead path in this app).
package androidx.emoji2.text;

import android.text.TextPaint;

public class d_2 {
    public TextPaint a;
    public static ThreadLocal<StringBuilder> b;
}
