// Stand-in for the outside recogniser library's telemetry: the send step, which sends nothing.
package app.logging;

import app.base.LogEvent;
import app.telemetry.EventLogger;

public final class LogEventTask implements Runnable {
    public LogEventTask(EventLogger logger, LogEvent event, String version) {}

    @Override public void run() {}
}
