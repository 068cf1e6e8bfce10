// Compile-only stand-in for an outside library's module availability check (dead path in this app).
package modules;

public class ModuleChecker {
    public static ModuleChecker INSTANCE;

    public Object check(String moduleName) {
        return null;
    }
}
