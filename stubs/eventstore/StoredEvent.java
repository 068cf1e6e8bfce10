// Compile-only stand-in for an outside library's stored event (dead path in this app).
package eventstore;

import transport.EventContext;
import transport.EventRecord;

public class StoredEvent {
    public long id;
    public EventRecord event;
    public EventContext context;

    public StoredEvent(long id, EventContext context, EventRecord event) {
    }
}
