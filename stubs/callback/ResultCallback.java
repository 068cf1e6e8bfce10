// Compile-only stand-in for an outside library's component callback (dead path in this app).
package callback;

import components.ComponentRegistry;

public interface ResultCallback {
    Object createComponent(ComponentRegistry registry);
}
