// Stand-in for the outside component library: a factory that keeps one created object per key.
package core;

import java.util.HashMap;

public abstract class ComponentFactoryBase {
    private final HashMap<Object, Object> created = new HashMap<>();

    public ComponentFactoryBase() {}

    public abstract Object create(Object key);

    public synchronized Object get(Object key) {
        return created.computeIfAbsent(key, this::create);
    }
}
