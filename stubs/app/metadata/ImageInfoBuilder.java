// Stand-in for the outside recogniser library's telemetry: collects image details for a log event.
package app.metadata;

import app.telemetry.ImageEncoding;
import app.telemetry.ImageFormat;

public final class ImageInfoBuilder {
    public ImageFormat format;
    public ImageEncoding encoding;
    public int byteCount;
    public int height;
    public int width;
    public int rotation;
    public long durationMs;
}
