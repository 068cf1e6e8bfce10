// Compile-only stand-in for an outside library's version component (dead path in this app).
package platform;

public class VersionComponent {
    public VersionComponent(Object provider) {
    }
}
