// Stand-in for the outside recogniser library's telemetry: logged image formats.
package app.telemetry;

public enum ImageFormat { BITMAP }
