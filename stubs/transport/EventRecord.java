// Compile-only stand-in for an outside library's transport event (dead path in this app).
package transport;

public class EventRecord {
    public EventBuilder toBuilder() {
        return null;
    }
}
