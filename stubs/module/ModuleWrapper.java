// Compile-only stand-in for an outside library's module wrapper (dead path in this app).
package module;

import provider.ProviderHandle;

public class ModuleWrapper {
    public ModuleWrapper(ProviderHandle handle) {
    }

    public Object timestamp() {
        return null;
    }
}
