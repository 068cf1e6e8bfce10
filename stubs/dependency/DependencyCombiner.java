// Compile-only stand-in for an outside library's dependency combiner (dead path in this app).
package dependency;

import services.ConfigProvider;

public class DependencyCombiner {
    public DependencyCombiner(DependencyProvider provider, ConfigProvider config) {
    }
}
