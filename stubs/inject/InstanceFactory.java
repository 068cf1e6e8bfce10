// Compile-only stand-in for an outside library's fixed-instance provider (dead path in this app).
package inject;

public class InstanceFactory implements Provider {
    public final Object instance;

    public InstanceFactory(Object instance) {
        this.instance = instance;
    }

    @Override
    public Object get() {
        return instance;
    }
}
