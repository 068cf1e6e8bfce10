// Compile-only stand-in for an outside library's list transforms (dead path in this app).
package scanning;

import functions.MappingFunction;
import java.util.List;

public class ListTransforms {
    public static List transform(List list, MappingFunction function) {
        return null;
    }
}
