/*
 * Receives the server's answer on whether capture is allowed. If the activity is still alive, it
 * either starts CaptureService as a foreground service with the saved code and Intent, or shows
 * the subscription screen.
 */
package app.offers;

import android.content.Intent;

import com.lornerel.CaptureService;
import com.lornerel.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ScreenCapturePermissionConsumer implements Consumer<JSONObject> {
    public final int requestCode;
    public final MainActivity activity;
    public final Intent data;

    public ScreenCapturePermissionConsumer(MainActivity activity, int requestCode, Intent data) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void accept(JSONObject object) {
        JSONObject json;
        json = (JSONObject) object;
        // Reset before the liveness check, so it is cleared even when the activity is finishing.
        this.activity.captureGranted = false;

        if (! this.activity.isFinishing() && ! this.activity.isDestroyed()) {

            // optBoolean gives false when "allowed" is missing or not a boolean, which leads to
            // the subscription screen.
            if (json.optBoolean("allowed")) {
                Intent service = new Intent(this.activity, CaptureService.class)
                        .putExtra("code", requestCode).putExtra("data", data);
                this.activity.startForegroundService(service);
            }

            else {
                this.activity.showSubscriptionScreen();
            }
        }
    }
}
