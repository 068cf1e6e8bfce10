// Compile-only stand-in for an outside library's provider handle (dead path in this app).
package provider;

public class ProviderHandle {
}
