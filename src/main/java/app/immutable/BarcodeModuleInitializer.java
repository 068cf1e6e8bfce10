/*
 * Sets up the shared vision state for the barcode module. The constructor initializes the context
 * and creates the process-wide VisionCallbacks instance once. It then submits two tasks through
 * TaskRunner, one checking its module name and one built from the registry, and may finally load
 * an optional module.
 */
package app.immutable;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

import app.loader.ModuleLoader;

import core.ComponentRegistry;
import core.ContextInitializer;
import core.TaskRunner;

public final class BarcodeModuleInitializer {
    public static final ImmutableMap OPTIONAL_MODULES = ImmutableMap.create(1,
            new Object[]{"optional-module-barcode", "com.google.android.gms.vision.barcode"}, null);
    public final String moduleName;

    public BarcodeModuleInitializer(Context context, ComponentRegistry registry) {
        new HashMap<>();
        new HashMap<>();
        context.getPackageName();
        ContextInitializer.initialize(context);
        // Locking on the class makes the null check and the creation one atomic step, so
        // concurrent constructors share a single instance of type 0.
        synchronized (VisionCallbacks.class) {
            if (VisionCallbacks.INSTANCE == null) {
                VisionCallbacks.INSTANCE = new VisionCallbacks(0);
            }
        }
        // This is assigned before the task below receives this, because CallableTask type 0 reads
        // moduleName when it runs.
        this.moduleName = "common";
        TaskRunner runner = TaskRunner.getInstance();
        CallableTask callableTask = new CallableTask(0, this);
        runner.getClass();
        TaskRunner.submit(callableTask);
        TaskRunner runner2 = TaskRunner.getInstance();
        Objects.requireNonNull(registry);
        RegistryCallable registryCallable = new RegistryCallable(registry, 0);
        runner2.getClass();
        TaskRunner.submit(registryCallable);
        ImmutableMap modules = OPTIONAL_MODULES;
        if (modules.containsKey("common")) {
            ModuleLoader.loadModule(context, (String) modules.get("common"), false);
        }
    }
}
