// Compile-only stand-in for an outside library's auth status message (dead path in this app).
package proto;

public class AuthStatus {
}
