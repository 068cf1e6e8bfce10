/*
 * Runs in one of two roles fixed by its constructor. The mode 1 form, run on a background thread,
 * turns an offer draft's fare, pickup and trip figures into a JSON body and posts it signed for
 * the account. It then stores the reply with AccessManager.updateAccess and posts an AccessTask
 * with the allowed flag to the main handler. The mode 0 form hands a JSON result to its callback
 * only if its account is still the signed-in one.
 */
package app.offers;

import android.content.Context;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Mode 0 delivers a result on the main thread; mode 1 asks the server whether an offer may be scored. */
public final class AccessCheckTask implements Runnable {
    /**
     * Set by the constructor that was used; run() branches on it and reads only the fields that
     * constructor filled, and the others stay null.
     */
    public final int mode;
    public final String accountId;
    public final Context context;
    public final Consumer<JSONObject> callback;
    public final JSONObject result;
    public final OfferDraft draft;
    public final OfferResultHandler allowance;

    public AccessCheckTask(String accountId, Context context, Consumer<JSONObject> callback, JSONObject result) {
        mode = 0;
        this.accountId = accountId; this.context = context; this.callback = callback; this.result = result;
        draft = null; allowance = null;
    }
    public AccessCheckTask(OfferDraft draft, Context context, String accountId, OfferResultHandler allowance) {
        mode = 1;
        this.draft = draft; this.context = context; this.accountId = accountId; this.allowance = allowance;
        callback = null; result = null;
    }

    @Override public void run() {
        if (mode == 0) {
            // Checking the session at delivery time drops results for an account that signed out
            // or switched while the work was queued.
            if (accountId.equals(AccountSession.getUserId(context))) callback.accept(result);
            return;
        }
        boolean allowed;
        try {
            // Place text comes from the delivery's tip when a delivery is present, otherwise from
            // the trip source; null texts are sent as empty strings.
            TripLocations details = draft.delivery == null ? draft.trip.source : draft.delivery.tip;
            JSONObject offer = new JSONObject().put("platform", "uber")
                    .put("fare", draft.trip.pay.toPlainString())
                    .put("pickupMiles", draft.trip.hourly.toPlainString())
                    .put("pickupMinutes", draft.trip.stops)
                    .put("tripMiles", draft.trip.distance.toPlainString())
                    .put("tripMinutes", draft.trip.duration)
                    .put("pickupPoint", details.pickupText == null ? "" : details.pickupText)
                    .put("destinationPoint", details.dropoffText == null ? "" : details.dropoffText);
            JSONObject body = new JSONObject().put("offer", offer);
            JSONObject response = AccessManager.postSigned(context,
                    "/rest/v1/rpc/gw_offer_access", body, accountId);
            // Storing the reply before reading allowed keeps access status and statusMessage
            // current even when the offer is refused.
            AccessManager.updateAccess(accountId, response);
            allowed = response.optBoolean("allowed");
        } catch (Exception ignored) {
            // Any failure, including the account checks inside postSigned, counts as not allowed,
            // and access state recorded earlier is kept.
            AccessManager.statusMessage = "Connect to verify access. No new trial credit was confirmed.";
            allowed = false;
        }
        AccessManager.mainHandler.post(new AccessTask(accountId, context, allowance, allowed));
    }
}
