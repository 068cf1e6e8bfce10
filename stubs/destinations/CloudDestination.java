// Compile-only stand-in for an outside library's upload destination (dead path in this app).
package destinations;

import java.util.Collection;

public class CloudDestination {
    public static CloudDestination INSTANCE;
    public static Collection SUPPORTED_ENCODINGS;
}
