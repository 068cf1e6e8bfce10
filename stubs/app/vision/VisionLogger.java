// Stand-in for the outside recogniser library's telemetry: a logger that records nothing.
package app.vision;

public final class VisionLogger {}
