// Compile-only stand-in for an outside library's logging options (dead path in this app).
package options;

public class LoggingOptions {
    public LoggingOptions(String name) {
    }
}
