/*
 * Handles clicks on strategy rows: kind 0 makes the payload profile active and reopens the
 * strategy screen, and any other kind saves open edits and forwards the click to the payload
 * listener.
 */
package app.offers;

import android.view.View;

import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

/**
 * Click handlers for strategy rows; {@code kind} selects which one runs.
 */
public final class StrategyClickListener implements View.OnClickListener {
    private final int kind;
    private final MainActivity activity;
    private final Object payload;

    public StrategyClickListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0 -> {
                var profile = (MarketProfile) payload;
                var foreground = MainActivity.inForeground;
                // Strategies cannot be switched while monitoring runs, matching the session and
                // sign-out guards in MainClickListener.
                if (CaptureService.running) {
                    android.widget.Toast.makeText(activity, "Stop monitoring before changing strategies.", android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // A RuntimeException from saving or redrawing is shown through showError instead
                // of escaping the click handler.
                try {
                    ProfileStore.setActiveProfile(activity, profile.profileId);
                    activity.showStrategyScreen();
                } catch (RuntimeException e) { activity.showError(e); }
            }
            default -> { var foreground = MainActivity.inForeground; activity.saveOpenEdits(); ((View.OnClickListener) payload).onClick(view); }
        }
    }
}
