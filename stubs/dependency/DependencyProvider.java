// Compile-only stand-in for an outside library's dependency provider (dead path in this app).
package dependency;

public class DependencyProvider {
}
