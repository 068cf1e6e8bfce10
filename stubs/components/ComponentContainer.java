// Compile-only stand-in for an outside library's component container (dead path in this app).
package components;

import java.util.Set;

public interface ComponentContainer {
    Set setOf(Class cls);

    Object getProvider(Class cls);
}
