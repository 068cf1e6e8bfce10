// Compile-only stand-in for an outside library's log info (dead path in this app).
package logging;

import common.LogOptions;

public class LogInfo {
    public LogInfo(LogOptions options) {
    }
}
