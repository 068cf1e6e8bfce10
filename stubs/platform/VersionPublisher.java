// Compile-only stand-in for an outside library's version publisher (dead path in this app).
package platform;

import java.util.Set;

public class VersionPublisher {
    public VersionPublisher(Set components) {
    }
}
