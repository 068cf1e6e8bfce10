// Compile-only stand-in for an outside library's transport runtime (dead path in this app).
package transport;

import android.content.Context;
import destinations.CloudDestination;

public class TransportHub {
    public static void initialize(Context context) {
    }

    public static TransportHub getInstance() {
        return null;
    }

    public Object newFactory(CloudDestination destination) {
        return null;
    }
}
