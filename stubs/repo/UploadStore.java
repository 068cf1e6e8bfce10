// Compile-only stand-in for an outside library's upload store (dead path in this app).
package repo;

import eventstore.EventStore;

public class UploadStore {
    public EventStore eventStore;
}
