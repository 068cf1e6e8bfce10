// Compile-only stand-in for an outside library's transport backend (dead path in this app).
package transport;

public interface TransportBackend {
}
