// Compile-only stand-in for an outside library's session state (dead path in this app).
package common;

public class SessionState {
    public SessionState() {
    }
}
