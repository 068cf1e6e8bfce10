// Compile-only stand-in for an outside library's scanner client (dead path in this app).
package scanning;

import android.content.Context;
import core.ComponentRegistry;

public class ScannerClient {
    public static Object OPTIONAL_MODULES;
    public String moduleName;

    public ScannerClient(Context context, ComponentRegistry registry, ScannerEngine engine) {
    }
}
