// Stand-in for the outside recogniser library's telemetry: the shared logger cache.
package app.telemetry;

import core.ComponentFactoryBase;

public final class EventLoggers {
    // Starts filled, so TextRecognizer never builds its own factory (that one fails its cast).
    public static ComponentFactoryBase cache = new EventLoggerFactory();
}
