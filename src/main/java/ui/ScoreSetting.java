package ui;

import android.content.Context;

// Whether RideScore shows on the floating card; the Display switch writes the same key.
public final class ScoreSetting {
    public static boolean isShown(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("showRideScore", true);
    }
}
