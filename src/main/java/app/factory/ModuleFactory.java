/*
 * Lets one class act as a clock, a module loader, a component factory and an adapter wrapper, with
 * the integer variant fixed at construction choosing the branches in createComponent and
 * wrapAdapter. Loading asks the resolver for version numbers and records which lookup succeeded in
 * versionPatch.
 */
package app.factory;

import services.AppContextProvider;
import services.ConfigProvider;
import app.service.ServiceHandle;
import services.ServiceLocatorRef;

import dependency.DependencyCombiner;
import dependency.DependencyProvider;

import android.content.Context;

import app.loader.LoadResult;
import app.loader.ModuleLoader;
import app.loader.ResourceResolver;

import module.ModuleWrapper;

import provider.ProviderHandle;
import provider.ValueProvider;

import components.Clock;
import components.ComponentRegistry;

import callback.ResultCallback;

/**
 * Multi-purpose factory whose component creation and value mapping depend on the variant it was built with.
 */
public final class ModuleFactory implements Clock, ValueProvider, ResultCallback, ModuleLoader {

    /**
     * Variant 1 builds a variant-0 factory and variant 2 a ServiceHandle; every other value builds
     * a DependencyCombiner. Only variant 3 wraps adapters.
     */
    public final int variant;

    public ModuleFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public long timestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public LoadResult loadModule(Context context, String moduleName, ResourceResolver resolver) {
        LoadResult result = new LoadResult();

        // Prefer the flagged resolution; fall back to the unflagged one only when it yields 0
        int flaggedVersion = resolver.resolveIntWithFlag(context, moduleName, true);
        // versionMinor always holds the flagged result, even 0. For example, flagged 5 gives minor
        // 5 and patch 1; flagged 0 with unflagged 7 gives major 7 and patch -1; if both are 0,
        // patch keeps whatever LoadResult starts with.
        result.versionMinor = flaggedVersion;
        if (flaggedVersion != 0) {
            result.versionPatch = 1;
        } else {
            int versionId = resolver.resolveInt(context, moduleName);
            result.versionMajor = versionId;
            if (versionId != 0) {
                result.versionPatch = -1;
            }
        }

        return result;
    }

    @Override
    public Object createComponent(ComponentRegistry registry) {
        return switch (variant) {
            case 1 -> {
                AppContextProvider appCtx = (AppContextProvider) registry.get(AppContextProvider.class);
                // The new factory has variant 0, so its own createComponent takes the default
                // branch.
                yield new ModuleFactory(0);
            }
            case 2 -> {
                ServiceLocatorRef locator = (ServiceLocatorRef) registry.get(ServiceLocatorRef.class);
                yield new ServiceHandle(0);
            }
            default -> {
                DependencyProvider dep = (DependencyProvider) registry.get(DependencyProvider.class);
                ConfigProvider config = (ConfigProvider) registry.get(ConfigProvider.class);
                yield new DependencyCombiner(dep, config);
            }
        };
    }

    @Override
    public Object wrapAdapter(Object adapter) {
        return switch (variant) {
            case 3 -> {
                ProviderHandle holder = (ProviderHandle) adapter;
                yield new ModuleWrapper(holder);
            }
            // The adapter must already be a ModuleWrapper, or the cast throws ClassCastException.
            default -> ((ModuleWrapper) adapter).timestamp();
        };
    }
}
