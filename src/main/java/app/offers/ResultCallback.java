/*
 * Handles asynchronous results: the kind fixed at construction decides how the delivered value and
 * the target are cast and used. Kinds 0 and 3 refresh subscription status, kind 1 creates a named
 * profile, kind 2 continues starting monitoring after the access check, kind 4 opens a checkout
 * URL, and any other kind stops or reschedules a capture task. Each kind needs the matching target
 * type, MainActivity or CaptureTask, or the cast throws ClassCastException.
 */
package app.offers;

import com.lornerel.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

import java.util.concurrent.Executor;
import tasks.Dispatchers;
import tasks.ExposureCheck;
import tasks.TaskListener;

/**
 * Result callbacks; {@code kind} selects which handler runs on the delivered value.
 */
public final class ResultCallback implements Consumer {
    private final int kind;
    private final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object argument) {
        switch (kind) {
            case 0 -> {
                var body = (JSONObject) argument;
                var activity = (MainActivity) target;
                // Status is refreshed only while the Subscription screen is current.
                if (activity.currentScreen.equals("Subscription")) activity.updateSubscriptionStatus();
            }
            case 1 -> {
                var name = (String) argument;
                var a = MainActivity.inForeground;
                var activity = (MainActivity) target;
                ProfileStore.createProfile(activity, name, null);
            }
            case 2 -> {
                var activity = (MainActivity) target;
                var body = (JSONObject) argument;
                var a = MainActivity.inForeground;
                // The result can arrive after the activity is closing or destroyed; it is then
                // dropped and no views are touched.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A missing allowed field reads as false, so denial clears captureGranted, letting
                // the start button try again, and shows the subscription screen.
                if (!body.optBoolean("allowed")) {
                    activity.captureGranted = false;
                    activity.showSubscriptionScreen();
                } else {
                    DetectionStats.shared.status = "Preparing offline OCR…";
                    // Wrapped below in AuthCallbackHandler kind 2, which the OCR load task
                    // notifies on the main dispatcher.
                    var onReady = new BackgroundTask(4, activity);
                    // Locking AppInitializer.class keeps engine fixed between initialize and
                    // registering the listener.
                    synchronized (AppInitializer.class) {
                        AppInitializer.initialize();
                        ExposureCheck task = AppInitializer.engine;
                        var callback = new AuthCallbackHandler(2, onReady);
                        // Register the callback on the OCR load task and run it now if loading already finished.
                        Executor executor = Dispatchers.main;
                        var listener = new TaskListener(executor, callback);
                        task.listeners.add(listener);
                        task.notifyIfComplete();
                    }
                }
            }
            case 3 -> {
                var body = (JSONObject) argument;
                var activity = (MainActivity) target;
                if (activity.currentScreen.equals("Subscription")) activity.updateSubscriptionStatus();
            }
            case 4 -> {
                var url = (String) argument;
                var a = MainActivity.inForeground;
                var activity = (MainActivity) target;
                if (activity.isFinishing()) return;
                // An empty URL shows a retry toast instead of launching an intent; a device with
                // no app to view the URL gets a second toast.
                if (url.isEmpty()) {
                    android.widget.Toast.makeText(activity, "Billing is not available yet. Please try again shortly.", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    try {
                        activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                    } catch (android.content.ActivityNotFoundException e) {
                        android.widget.Toast.makeText(activity, "Install a browser to open secure checkout.", android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            }
            default -> {
                var task = (CaptureTask) target;
                var body = (JSONObject) argument;
                // Returns once the service is inactive, so the task is not reposted after
                // shutdown.
                if (!task.service.active) return;
                // Without access, the status message is copied to the service stats and the
                // service stops itself; otherwise the same task is reposted after 300000 ms (five
                // minutes) with a valid lease, or 30000 ms (30 seconds) without one.
                if (!AccessManager.isAccessActive(task.service)) {
                    task.service.stats.status = AccessManager.statusMessage;
                    task.service.stopSelf();
                } else task.service.mainHandler.postDelayed(task, AccessManager.hasValidLease(task.service) ? 300000 : 30000);
            }
        }
    }
}
