// Compile-only stand-in for an outside library's service locator (dead path in this app).
package services;

public class ServiceLocatorRef {
}
