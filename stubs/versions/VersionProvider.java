// Compile-only stand-in for an outside library's version provider (dead path in this app).
package versions;

public class VersionProvider {
}
