// Compile-only stand-in for an outside library's client factory (dead path in this app).
package client;

public class ClientFactory {
}
