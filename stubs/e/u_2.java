// Compile-only stand-in for an outside library's font callback (dead path in this app).
package e;

import android.graphics.Typeface;

public class u_2 {
    public void b(Typeface typeface) {
    }
}
