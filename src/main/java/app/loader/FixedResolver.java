/*
 * Resolver that ignores its context and name arguments: every plain lookup yields the value given
 * to the constructor, and every flagged lookup yields 0.
 */
package app.loader;

import android.content.Context;

// Answers resolveInt with a fixed value and resolveIntWithFlag with 0.
public final class FixedResolver implements ResourceResolver {

    public final int constantValue;

    public FixedResolver(int constantValue) {
        this.constantValue = constantValue;
    }

    @Override
    public int resolveInt(Context context, String name) {
        return this.constantValue;
    }

    @Override
    public int resolveIntWithFlag(Context context, String name, boolean flag) {
        return 0;
    }
}
