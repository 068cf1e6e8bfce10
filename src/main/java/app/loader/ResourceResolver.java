/*
 * Looks up an integer by context and name, optionally with an extra flag.
 */
package app.loader;

import android.content.Context;

public interface ResourceResolver {

    public abstract int resolveInt(Context context, String resourceName);

    public abstract int resolveIntWithFlag(Context context, String resourceName, boolean flag);
}
