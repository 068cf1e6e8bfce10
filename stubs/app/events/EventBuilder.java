// Stand-in for the outside recogniser library's telemetry: builds one log event.
package app.events;

import app.telemetry.ImageInfo;

public final class EventBuilder {
    public final int type;
    public ImageInfo imageInfo;

    public EventBuilder(int type) { this.type = type; }
}
