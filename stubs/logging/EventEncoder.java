// Compile-only stand-in for an outside library's log event encoder (dead path in this app).
package logging;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class EventEncoder {
    public HashMap objectEncoders, valueEncoders;
    public Object fallbackEncoder;

    public EventEncoder() {
    }

    public EventEncoder(HashMap objectEncoders, HashMap valueEncoders, Object fallbackEncoder) {
    }

    public byte[] encode(LogEvent event) throws UnsupportedEncodingException {
        return null;
    }
}
