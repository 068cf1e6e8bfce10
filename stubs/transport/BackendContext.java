// Compile-only stand-in for an outside library's transport backend context (dead path in this app).
package transport;

import android.content.Context;
import app.factory.ModuleFactory;
import app.service.ServiceHandle;

public class BackendContext {
    public BackendContext(Context context, ModuleFactory moduleFactory, ServiceHandle serviceHandle, String name) {
    }
}
