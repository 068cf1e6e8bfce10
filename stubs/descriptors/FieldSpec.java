// Compile-only stand-in for an outside library's field descriptor (dead path in this app).
package descriptors;

import java.util.Map;

public class FieldSpec {
    public FieldSpec(String name, Map attributes) {
    }
}
