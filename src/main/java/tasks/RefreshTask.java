/*
 * run copies shared state from CaptureService, DetectionStats, SyncManager and the overlay
 * permission into views held as MainActivity fields. It then re-posts itself on the activity's
 * handler, so one posted instance keeps looping for as long as it stays in that handler's queue.
 * The home offer card is compared with the cached previewOffer and scoreShown, so it is not
 * rebuilt on every tick.
 */
package tasks;

import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import app.offers.DetectionStats;
import app.offers.OfferDraft;
import app.offers.SyncManager;
import app.ride.RideCardBuilder;

import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

import ui.LayoutFactory;
import ui.ScoreSetting;
import ui.ViewFactory;

// Keeps the shown screen's live texts current once a second while MainActivity is in the
// foreground; kind 1 is the only kind built. Only fields the current screen set are touched.
public final class RefreshTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RefreshTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (a.homeShown) {
            // The status text and the stop button both follow CaptureService.running; GONE rather
            // than INVISIBLE means the button takes no space while idle.
            if (a.monitorStatusText != null) a.monitorStatusText.setText(CaptureService.running ? "●  Monitoring on" : "Ready to monitor");
            if (a.stopButton != null) a.stopButton.setVisibility(CaptureService.running ? View.VISIBLE : View.GONE);
            if (a.subscriptionStatusText != null) a.subscriptionStatusText.setText(MainActivity.subscriptionSummary());
            OfferDraft latest = DetectionStats.shared.latestDraft;
            // Read from SharedPreferences on each tick, so a change made with the Display switch
            // shows within a second.
            boolean scoreShown = ScoreSetting.isShown(a);
            // The card is rebuilt only when a new offer arrived or the score setting changed.
            if (a.offerPreviewLayout != null && (latest != a.previewOffer || !Boolean.valueOf(scoreShown).equals(a.scoreShown))) {
                // Both caches are updated before the rebuild, so the next tick sees no change.
                // Because latest is compared by reference, a new draft object rebuilds the card
                // even when its contents match the old one.
                a.previewOffer = latest;
                a.scoreShown = scoreShown;
                a.offerPreviewLayout.removeAllViews();
                if (latest != null) {
                    a.offerPreviewLayout.addView(RideCardBuilder.buildCardFromRide(a, latest));
                } else {
                    // With no draft yet, a placeholder panel holding two texts fills the preview.
                    LinearLayout empty = ViewFactory.createColumn(a);
                    empty.addView(ViewFactory.createTextView(a, "Your next offer starts here", 18, 0xFF34382A, true));
                    LayoutFactory.addSpacer(empty, 8);
                    empty.addView(ViewFactory.createTextView(a,
                            "Start monitoring. Open your driver app. We’ll bring the numbers into focus.", 14, 0xFF686B5D, false));
                    a.offerPreviewLayout.addView(empty);
                }
            }
        }
        // On the diagnostics screen, the same monitorStatusText field gets the detection summary
        // instead of the monitoring status.
        if (a.diagnosticsShown && a.monitorStatusText != null) a.monitorStatusText.setText(DetectionStats.shared.summary());
        if (a.permissionStatusText != null) {
            // Rechecked on every tick, so granting the overlay permission in system settings
            // updates this text within a second of returning.
            a.permissionStatusText.setText(Settings.canDrawOverlays(a)
                    ? "Floating recommendations enabled" : "Allow floating recommendations to continue");
        }
        if (a.accountStatusText != null) a.accountStatusText.setText(SyncManager.syncStatus);
        // Re-posting last means the next run starts 1000 ms after this one finishes, so the
        // interval grows by each run's own duration.
        a.handler.postDelayed(this, 1000);
    }
}
