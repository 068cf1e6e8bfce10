// Compile-only stand-in for an outside library's event metadata collector (dead path in this app).
package collect;

import eventstore.MetadataEntry;
import java.util.HashMap;
import java.util.Set;

public class MetadataCollector {
    public MetadataCollector(HashMap<Long, Set<MetadataEntry>> target) {
    }
}
