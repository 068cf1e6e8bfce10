package ui;

import android.content.Context;

// Whether RideScore shows on the floating card; the Display switch writes the same key.
public final class OverlayStatus {
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("showRideScore", true);
    }
}
