// Compile-only stand-in for an outside library's registry task (dead path in this app).
package app.immutable;

import core.ComponentRegistry;
import java.util.concurrent.Callable;

public class RegistryCallable implements Callable {
    public RegistryCallable(ComponentRegistry registry, int kind) {
    }

    @Override
    public Object call() {
        return null;
    }
}
