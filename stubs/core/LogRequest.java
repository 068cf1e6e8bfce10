// Compile-only stand-in for an outside library's log request (dead path in this app).
package core;

import logging.LogInfo;

public class LogRequest {
    public LogInfo info;
}
