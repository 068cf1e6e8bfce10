/*
 * Writes a switch's checked state straight into the private settings preferences; kind 0 stores
 * showRideScore and every other kind stores debug.
 */
package app.offers;

import com.lornerel.MainActivity;

/**
 * Stores settings switches; {@code kind} selects the preference key.
 */
public final class SettingToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    /**
     * Any value other than 0 selects the debug key.
     */
    private final int kind;
    private final MainActivity activity;

    public SettingToggleListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            case 0 -> { var foreground = MainActivity.inForeground; activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit().putBoolean("showRideScore", isChecked).apply(); }
            default -> { var foreground = MainActivity.inForeground; activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit().putBoolean("debug", isChecked).apply(); }
        }
    }
}
