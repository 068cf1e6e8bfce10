// Compile-only stand-in for an outside library's scanner engine (dead path in this app).
package scanning;

import android.content.Context;

public class ScannerEngine {
    public ScannerEngine(Context context, ScannerOptions options) {
    }
}
