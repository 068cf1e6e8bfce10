// Compile-only stand-in for an outside library's event query callback (dead path in this app).
package transport;

import eventstore.EventStore;
import java.util.ArrayList;

public class QueryCallback {
    public QueryCallback(EventStore store, ArrayList events, EventContext context) {
    }
}
