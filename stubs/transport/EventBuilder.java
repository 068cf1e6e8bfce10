// Compile-only stand-in for an outside library's transport event builder (dead path in this app).
package transport;

public class EventBuilder {
    public void addMetadata(String key, String value) {
    }

    public EventRecord build() {
        return null;
    }
}
