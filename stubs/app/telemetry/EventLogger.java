// Stand-in for the outside recogniser library's telemetry: a logger that sends nothing.
package app.telemetry;

import common.Results;
import tasks.ExposureCheck;

import java.util.HashMap;

public final class EventLogger {
    public final HashMap<EventType, Long> lastLoggedAt = new HashMap<>();
    public final ExposureCheck versionTask = Results.completed("stand-in");
    public final String libraryName = "text-recognition";
}
