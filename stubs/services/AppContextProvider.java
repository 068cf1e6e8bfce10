// Compile-only stand-in for an outside library's application context provider (dead path in this app).
package services;

public class AppContextProvider {
}
