// Stand-in for the outside recogniser library's telemetry: image details of a logged event.
package app.telemetry;

import app.metadata.ImageInfoBuilder;

public final class ImageInfo {
    public final ImageInfoBuilder builder;

    public ImageInfo(ImageInfoBuilder builder) { this.builder = builder; }
}
