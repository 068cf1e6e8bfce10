// Compile-only stand-in for an outside library's vision API client (dead path in this app).
package client;

import android.content.Context;
import api.Settings;
import options.LoggingOptions;

public class VisionClient {
    public static Object API;

    public VisionClient(Context context, Object api, LoggingOptions options, Settings settings) {
    }
}
