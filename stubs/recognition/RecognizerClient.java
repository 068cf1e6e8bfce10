// Compile-only stand-in for an outside library's text recognizer client (dead path in this app).
package recognition;

import android.content.Context;
import core.ComponentRegistry;

public class RecognizerClient {
    public static Object OPTIONAL_MODULES;
    public String moduleName;

    public RecognizerClient(Context context, ComponentRegistry registry, RecognizerEngine engine, String name) {
    }
}
