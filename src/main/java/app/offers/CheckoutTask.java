package app.offers;

import android.net.Uri;

import com.lornerel.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/** Mode 0 requests a checkout URL in the background; mode 1 delivers it on the main thread. */
public final class CheckoutTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String userId;
    /** The plan id to buy in mode 0, the checkout URL to deliver in mode 1. */
    public final String detail;
    public final ResultCallback callback;

    public CheckoutTask(MainActivity activity, String planId, String userId, ResultCallback callback) {
        mode = 0;
        this.activity = activity; this.userId = userId; this.detail = planId; this.callback = callback;
    }

    public CheckoutTask(String userId, MainActivity activity, ResultCallback callback,
                        String checkoutUrl) {
        mode = 1;
        this.activity = activity; this.userId = userId; this.detail = checkoutUrl; this.callback = callback;
    }

    /**
     * Mode 0 runs off the main thread and always posts a mode 1 task. Any failure, including a
     * host that is not a Stripe page, delivers an empty string instead of a URL.
     */
    @Override public void run() {
        if (mode == 0) {
            String url;
            try {
                url = AccessManager.postSigned(activity, "/functions/v1/farecompass-billing/".concat(detail),
                        new JSONObject(), userId).getString("url");
                Uri parsed = Uri.parse(url);
                // Only HTTPS Stripe checkout or billing pages are accepted.
                if (!"https".equals(parsed.getScheme()) || !("checkout.stripe.com".equals(parsed.getHost())
                        || "billing.stripe.com".equals(parsed.getHost())))
                    throw new IOException("Unexpected checkout destination");
            } catch (Exception ignored) { url = ""; }
            AccessManager.mainHandler.post(new CheckoutTask(userId, activity, callback, url));
            return;
        }
        // The URL is dropped without a callback if a different account signed in while the request
        // was running.
        if (userId.equals(AccountSession.getUserId(activity))) callback.accept(detail);
    }
}
