// Compile-only stand-in for an outside library's component value provider (dead path in this app).
package recognition;

import components.ComponentContainer;

public interface ValueProvider {
    Object apply(Object input);

    Object create(ComponentContainer container);
}
