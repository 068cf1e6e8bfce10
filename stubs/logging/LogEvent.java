// Compile-only stand-in for an outside library's log event (dead path in this app).
package logging;

import core.LogRequest;

public class LogEvent {
    public LogEvent(LogRequest request) {
    }
}
