// Stand-in for the outside recogniser library's telemetry: logged event types.
package app.telemetry;

public enum EventType { INPUT_IMAGE_CONSTRUCTION }
