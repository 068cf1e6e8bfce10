// Compile-only stand-in for an outside library's event database schema manager (dead path in this app).
package storage;

import android.content.Context;

public class SchemaManager {
    public SchemaManager(int version, Context context, String name) {
    }
}
