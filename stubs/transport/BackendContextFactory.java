// Compile-only stand-in for an outside library's transport backend context factory (dead path in this app).
package transport;

import android.content.Context;
import app.factory.ModuleFactory;
import app.service.ServiceHandle;
import backends.TimeSource;

public class BackendContextFactory {
    public Context context;
    public ModuleFactory moduleFactory;
    public ServiceHandle serviceHandle;

    public BackendContextFactory(Context context, ModuleFactory moduleFactory, ServiceHandle serviceHandle) {
    }

    public BackendContextFactory(Context context, TimeSource timeSource) {
    }
}
