// Compile-only stand-in for an outside library's registry entry (dead path in this app).
package registry;

public class Entry {
}
