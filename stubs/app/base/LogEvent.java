// Stand-in for the outside recogniser library's telemetry: one event to log (never sent).
package app.base;

import app.events.EventBuilder;

public final class LogEvent {
    public final EventBuilder builder;

    public LogEvent(EventBuilder builder) { this.builder = builder; }
}
