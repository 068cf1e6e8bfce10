// Stand-in for the outside recogniser library's telemetry: looks up a library's version.
package app.common;

public enum VersionLookup {
    INSTANCE;

    public String find(String libraryName) { return "stand-in"; }
}
