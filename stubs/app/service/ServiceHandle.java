// Compile-only stand-in for an outside library's service handle (dead path in this app).
package app.service;

public class ServiceHandle {
    public ServiceHandle(int kind) {
    }
}
