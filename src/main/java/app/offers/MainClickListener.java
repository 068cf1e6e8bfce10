/*
 * Routes clicks on the main screen to MainActivity: the action number fixed at construction picks
 * one switch branch for every click. Most branches only navigate, sometimes saving open edits
 * first. Others start or stop monitoring, request a sync, share an install link, or confirm
 * sign-out. Branches that continue asynchronously pass a ResultCallback or ActionClickListener
 * kind number, which must match the handler defined there. Starting monitoring is gated in a fixed
 * order: account session, then overlay permission, then whether capture is already running or
 * granted.
 */
package app.offers;

import android.view.View;

import com.lornerel.AuthActivity;
import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

/**
 * Click handlers for the main screen; {@code action} selects which one runs.
 */
public final class MainClickListener implements View.OnClickListener {
    /**
     * Values 0 to 28 each have their own case; any other value, negatives included, falls to the
     * default sign-out branch.
     */
    private final int action;
    private final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            // Open edits are saved before switching to the account screen; MenuClickListener pairs
            // the same two steps for the strategy picker.
            case 0 -> { var a = MainActivity.inForeground; activity.saveOpenEdits(); activity.showAccountScreen(); }
            case 1 -> { var a = MainActivity.inForeground; activity.showHomeScreen(); }
            case 2 -> { var a = MainActivity.inForeground; activity.showOffers(); }
            case 3 -> { var a = MainActivity.inForeground; activity.showStrategyScreen(); }
            case 4 -> { var a = MainActivity.inForeground; activity.showInfoScreen(); }
            case 5 -> { var a = MainActivity.inForeground; activity.showMissionScreen(); }
            // Cases 6 and 7 call the same method and differ only in the key string passed to
            // openCheckout.
            case 6 -> { var a = MainActivity.inForeground; activity.openCheckout("checkout"); }
            case 7 -> { var a = MainActivity.inForeground; activity.openCheckout("portal"); }
            // Checks access with the flag false; ResultCallback kind 3 refreshes subscription
            // status only if the Subscription screen is current when the result arrives.
            case 8 -> { var a = MainActivity.inForeground; app.offers.AccessManager.checkAccess(activity, false, new app.offers.ResultCallback(3, activity)); }
            // Shows the subscription and trial terms as fixed text; the Close button has a null
            // listener, so it only dismisses the dialog.
            case 9 -> { var a = MainActivity.inForeground; new android.app.AlertDialog.Builder(activity).setTitle("About subscriptions").setMessage("New Uber passenger subscriptions: $6.99 USD per month, renewing until canceled. Existing subscriptions keep their current price; see Manage subscription for your billing amount. Manage or cancel through Manage subscription. Access normally continues until the paid period ends.\n\nFree trial: 50 successfully scored Uber offers within 7 days, whichever comes first. No card required. Starts when monitoring begins. Failed reads and identical repeated offers do not use extra trial credits.\n\nInternet is required to start monitoring and verify trial offers. Paid access can continue for up to 10 minutes after its last successful check during an outage.\n\nHistory and CSV remain accessible without a subscription. Delivery and additional platforms are not included.\n\nSupport: support@mail.example").setPositiveButton("Close", null).show(); }
            case 10 -> { var a = MainActivity.inForeground; activity.showStrategyPicker(); }
            // Starting monitoring stops at the first failing check: no session opens sign-in, no
            // overlay permission shows a toast, and the access check runs only when capture is
            // neither running nor already granted.
            case 11 -> {
                var a = MainActivity.inForeground;
                if (!app.offers.AccountSession.hasSession(activity)) {
                    activity.startActivity(new android.content.Intent(activity, AuthActivity.class));
                    // Finishing removes this activity once sign-in has been started, unlike case
                    // 19, which keeps it open.
                    activity.finish();
                } else if (!android.provider.Settings.canDrawOverlays(activity)) {
                    android.widget.Toast.makeText(activity, "Allow floating recommendations, select Ride Companion and enable Appear on top, then return.", android.widget.Toast.LENGTH_LONG).show();
                } else if (!CaptureService.running && !activity.captureGranted) {
                    // The flag is set before the asynchronous access check, so further taps while
                    // it is pending skip this branch; ResultCallback kind 2 sets it back to false
                    // when access is denied.
                    activity.captureGranted = true;
                    DetectionStats.shared.status = "Verifying subscription or trial…";
                    app.offers.AccessManager.checkAccess(activity, false, new app.offers.ResultCallback(2, activity));
                }
            }
            case 12 -> {
                var a = MainActivity.inForeground;
                // No running check is made first; stopService on a service that is not running has
                // no effect.
                activity.stopService(new android.content.Intent(activity, CaptureService.class));
            }
            case 13 -> { var a = MainActivity.inForeground; activity.showSubscriptionScreen(); }
            case 14 -> { var a = MainActivity.inForeground; activity.showPermissionsScreen(); }
            // Cases 15 to 17 repeat the destinations of cases 2, 5 and 13, and cases 21, 25 and 26
            // repeat those of 13, 14 and 4.
            case 15 -> { var a = MainActivity.inForeground; activity.showOffers(); }
            case 16 -> { var a = MainActivity.inForeground; activity.showMissionScreen(); }
            case 17 -> { var a = MainActivity.inForeground; activity.showSubscriptionScreen(); }
            case 18 -> {
                var a = MainActivity.inForeground;
                // The shared status is set to the in-progress text before the sync request is
                // made.
                app.offers.SyncManager.syncStatus = "Syncing…";
                app.offers.SyncManager.requestSync(activity);
            }
            case 19 -> {
                var a = MainActivity.inForeground;
                // A session change is refused while CaptureService reports running; otherwise
                // sign-in opens with the reauth extra set to true.
                if (CaptureService.running) android.widget.Toast.makeText(activity, "Stop monitoring before changing your session.", android.widget.Toast.LENGTH_LONG).show();
                else activity.startActivity(new android.content.Intent(activity, AuthActivity.class).putExtra("reauth", true));
            }
            case 20 -> {
                var a = MainActivity.inForeground;
                // Sign-out has the same guard as case 19. Confirming runs ActionClickListener kind 1.
                if (CaptureService.running) android.widget.Toast.makeText(activity, "Stop monitoring before signing out.", android.widget.Toast.LENGTH_LONG).show();
                else new android.app.AlertDialog.Builder(activity)
                        .setTitle("Sign out?").setMessage("Your history stays on this device, separated by account. Pending uploads resume when you sign back in.")
                        .setNegativeButton("Cancel", null).setPositiveButton("Sign out", new ActionClickListener(1, activity)).show();
            }
            case 21 -> { var a = MainActivity.inForeground; activity.showSubscriptionScreen(); }
            case 22 -> { var a = MainActivity.inForeground; activity.showDataScreen(); }
            case 23 -> {
                var a = MainActivity.inForeground;
                // This link goes into the share text and is also the message of the fallback
                // dialog.
                var url = "https://downloads.example/releases/v0.12.8/DriveWisely.apk";
                var shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(android.content.Intent.EXTRA_SUBJECT, "Try GigWisely")
                        .putExtra(android.content.Intent.EXTRA_TEXT, "Your work. Your choice. Try GigWisely for clearer Uber passenger offer decisions.\n\nDownload the Android app:\n" + url + "\n\nInstall the APK and sign in with your pilot account. This pilot currently uses Stripe TEST MODE; no real payments. Android may ask you to allow installation from your browser.");
                // If no app can take the chooser, a dialog shows the link instead, and its Copy
                // link button runs ActionClickListener kind 0.
                try { activity.startActivity(android.content.Intent.createChooser(shareIntent, "Invite a friend")); } catch (android.content.ActivityNotFoundException e) { new android.app.AlertDialog.Builder(activity).setTitle("GigWisely download").setMessage(url).setPositiveButton("Copy link", new ActionClickListener(0, activity)).setNegativeButton("Close", null).show(); }
            }
            case 24 -> { var a = MainActivity.inForeground; activity.showDisplayScreen(); }
            case 25 -> { var a = MainActivity.inForeground; activity.showPermissionsScreen(); }
            case 26 -> { var a = MainActivity.inForeground; activity.showInfoScreen(); }
            case 27 -> { var a = MainActivity.inForeground; activity.showAccountSyncScreen(); }
            case 28 -> { var a = MainActivity.inForeground; activity.showDiagnosticsScreen(); }
            // Same as case 20, except confirming runs ActionClickListener kind 2.
            default -> {
                var a = MainActivity.inForeground;
                if (CaptureService.running) android.widget.Toast.makeText(activity, "Stop monitoring before signing out.", android.widget.Toast.LENGTH_LONG).show();
                else new android.app.AlertDialog.Builder(activity)
                        .setTitle("Sign out?").setMessage("Your history stays on this device, separated by account. Pending uploads resume when you sign back in.")
                        .setNegativeButton("Cancel", null).setPositiveButton("Sign out", new ActionClickListener(2, activity)).show();
            }
        }
    }
}
