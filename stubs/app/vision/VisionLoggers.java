// Stand-in for the outside recogniser library's telemetry: hands out no-op loggers.
package app.vision;

public final class VisionLoggers {
    public static VisionLogger create(String name) { return new VisionLogger(); }
}
