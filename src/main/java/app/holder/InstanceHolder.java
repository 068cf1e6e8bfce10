/*
 * Holds one shared instance in a volatile static field, alongside an untyped payload; volatile
 * makes a write to the instance visible to other threads.
 */
package app.holder;

import app.common.HolderBase;

public final class InstanceHolder extends HolderBase {
    public static volatile InstanceHolder instance;
    public Object payload;
}
