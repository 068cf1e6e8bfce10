// Stand-in for the outside recogniser library's telemetry: creates the no-op event logger.
package app.telemetry;

import core.ComponentFactoryBase;

public final class EventLoggerFactory extends ComponentFactoryBase {
    @Override public Object create(Object options) { return new EventLogger(); }
}
