// Compile-only stand-in for an outside library's context initializer (dead path in this app).
package core;

import android.content.Context;

public class ContextInitializer {
    public static void initialize(Context context) {
    }
}
