// Compile-only stand-in for an outside library's guarded unit of work (dead path in this app).
package guard;

public interface GuardedWork {
    Object apply();
}
