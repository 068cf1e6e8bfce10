// Compile-only stand-in for an outside library's scheduler (dead path in this app).
package app.immutable;

public class Scheduler {
}
