// Stand-in for the outside recogniser library's telemetry: logged image encodings.
package app.telemetry;

public enum ImageEncoding { BITMAP }
