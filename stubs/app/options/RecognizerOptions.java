// Stand-in for the outside recogniser library: the recogniser's options (one default set).
package app.options;

public final class RecognizerOptions {
    public static final RecognizerOptions DEFAULT = new RecognizerOptions("latin");
    public final String name;

    public RecognizerOptions(String name) { this.name = name; }

    public String getLoggingName() { return name; }
}
