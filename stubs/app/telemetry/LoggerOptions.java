// Stand-in for the outside recogniser library's telemetry: logger options (all equal, so one logger is cached).
package app.telemetry;

public final class LoggerOptions {
    @Override public boolean equals(Object other) { return other instanceof LoggerOptions; }

    @Override public int hashCode() { return 1; }
}
