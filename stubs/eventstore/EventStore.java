// Compile-only stand-in for an outside library's event store (dead path in this app).
package eventstore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import encoding.PayloadEncoding;
import transport.EventContext;

public class EventStore {
    public static PayloadEncoding DEFAULT_ENCODING;
    public Config config;

    public static Long getContextId(SQLiteDatabase db, EventContext context) {
        return null;
    }

    public static void readCursor(Cursor cursor, Object consumer) {
    }

    public Object runInTransaction(StoreFunction function) {
        return null;
    }

    public static class Config {
        public int loadBatchSize;
    }
}
