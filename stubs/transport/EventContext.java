// Compile-only stand-in for an outside library's transport event context (dead path in this app).
package transport;

public class EventContext {
}
