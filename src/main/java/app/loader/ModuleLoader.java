/*
 * Contract for loading a named module through a resolver.
 */
package app.loader;

import android.content.Context;

public interface ModuleLoader {

    public abstract LoadResult loadModule(Context context,
                                          String moduleName,
                                          ResourceResolver resolver);

    /**
     * Flag-taking static overload; always returns null.
     */
    public static LoadResult loadModule(Context context, String moduleName, boolean flag) {
        return null;
    }
}
