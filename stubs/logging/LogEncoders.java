// Compile-only stand-in for an outside library's log encoder registry (dead path in this app).
package logging;

public class LogEncoders {
    public static LogEncoders instance;

    public static void init() {
    }

    public void configure(EventEncoder encoder) {
    }
}
