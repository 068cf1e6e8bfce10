// Compile-only stand-in for an outside library's time source provider (dead path in this app).
package backends;

import inject.Provider;

public interface TimeSourceProvider extends Provider {
}
