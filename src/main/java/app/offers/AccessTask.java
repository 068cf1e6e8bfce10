package app.offers;

import android.content.Context;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Mode 0 fetches the account's access status on the access executor; mode 1 hands an offer's
 * access answer to its result handler on the main thread.
 */
public final class AccessTask implements Runnable {
    public final int mode;
    public final Context context;
    public final boolean refresh;
    public final String userId;
    public final Consumer<JSONObject> callback;
    public final OfferResultHandler allowance;
    public final boolean allowed;

    public AccessTask(Context context, boolean refresh, String userId, Consumer<JSONObject> callback) {
        mode = 0;
        this.context = context; this.refresh = refresh; this.userId = userId; this.callback = callback;
        allowance = null; allowed = false;
    }

    public AccessTask(String accountId, Context context, OfferResultHandler allowance, boolean allowed) {
        mode = 1;
        this.userId = accountId; this.context = context; this.allowance = allowance; this.allowed = allowed;
        refresh = false; callback = null;
    }

    @Override public void run() {
        if (mode == 1) {
            // An answer for an account that is no longer signed in is dropped.
            if (userId.equals(AccountSession.getUserId(context))) allowance.accept(Boolean.valueOf(allowed));
            return;
        }
        JSONObject reply;
        try {
            reply = AccessManager.postSigned(context, "/rest/v1/rpc/gw_access_status",
                    new JSONObject().put("refresh", refresh), userId);
            AccessManager.updateAccess(userId, reply);
        } catch (Exception ignored) {
            AccessManager.statusMessage = "Connect to check your subscription or free trial.";
            // An empty reply has no "allowed", so the callback treats it as refused.
            reply = new JSONObject();
        }
        AccessManager.mainHandler.post(new AccessCheckTask(userId, context, callback, reply));
    }
}
