/*
 * Holds shared access state for the signed-in account and runs the background work that refreshes
 * it. Requests go through postSigned, which checks the account before and after the call. Replies
 * feed updateAccess, which records the owning account, paid-lease and trial deadlines on the
 * elapsed-realtime clock, and the status text. isAccessActive and hasValidLease compare those
 * deadlines with the current session id, so a status kept for another account reads as inactive.
 * Work runs on one single-thread executor, results return through mainHandler, and the
 * synchronized methods guard the shared fields.
 */
package app.offers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import network.MessageFormatter;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessManager {
    /**
     * A single worker thread, so queued access and offer checks run one at a time in the order
     * they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static String accountId = "";
    /**
     * Deadlines use SystemClock.elapsedRealtime, so wall-clock changes do not move them; 0 means
     * no deadline.
     */
    public static long leaseEndMs;
    public static long trialEndMs;
    public static JSONObject accessStatus = new JSONObject();
    public static volatile String statusMessage = "Connect to check your subscription or free trial.";

    /** Posts for the signed-in account and discards the response if the account changed meanwhile. */
    public static JSONObject postSigned(Context context, String path, JSONObject payload, String userId)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // An empty id, or one that no longer matches the session, fails with IOException before
        // any token is fetched.
        if (userId.isEmpty() || !userId.equals(AccountSession.getUserId(context)))
            throw new IOException("Sign in required");
        String token = AccountSession.getAccessToken(context, userId);
        JSONObject result = new JSONObject(MessageFormatter.request("POST", path, token, payload));
        // Checked again after the blocking request: if the session switched accounts during the
        // call, the reply is discarded instead of being credited to the new account.
        if (!userId.equals(AccountSession.getUserId(context))) throw new IOException("Account changed");
        return result;
    }

    public static synchronized boolean isAccessActive(Context context) {
        if (hasValidLease(context)) return true;
        // Trial access needs all four: the stored status belongs to the current account, says
        // allowed, has kind trial, and the trial deadline has not passed.
        return AccountSession.getUserId(context).equals(accountId)
                && accessStatus.optBoolean("allowed") && accessStatus.optString("kind").equals("trial")
                && SystemClock.elapsedRealtime() < trialEndMs;
    }

    public static void checkAccess(Context context, boolean refresh, Consumer<JSONObject> callback) {
        Context appContext = context.getApplicationContext();
        String userId = AccountSession.getUserId(appContext);
        // The session id is captured now, on the caller's thread, so the task works for the
        // account that was signed in when checkAccess was called.
        executor.execute(new AccessTask(appContext, refresh, userId, callback));
    }

    public static synchronized void reset() {
        accountId = ""; leaseEndMs = 0; trialEndMs = 0; accessStatus = new JSONObject();
        statusMessage = "Connect to check your subscription or free trial.";
    }
    public static synchronized boolean hasValidLease(Context context) {
        // The emptiness check keeps cleared state from counting as a lease even when the session
        // id is also empty.
        return AccountSession.getUserId(context).equals(accountId)
                && !accountId.isEmpty() && SystemClock.elapsedRealtime() < leaseEndMs;
    }

    /**
     * Replaces all state from one reply. Example: an allowed paid status with leaseSeconds 900 is
     * clamped to 600, ending the lease 600,000 ms ahead; leaseSeconds -5 gives 0 and ends it at
     * once.
     */
    public static synchronized void updateAccess(String owner, JSONObject status) {
        accountId = owner;
        accessStatus = status;
        // A paid lease lasts at most 600 seconds.
        leaseEndMs = status.optBoolean("allowed") && status.optString("kind").equals("paid")
                ? SystemClock.elapsedRealtime() + Math.max(0,
                    Math.min(600L, status.optLong("leaseSeconds"))) * 1000
                : 0;
        // Set for every kind: secondsLeft 3600 puts the trial end one hour ahead, and a missing or
        // negative value clamps to now, so the trial check fails at once.
        trialEndMs = SystemClock.elapsedRealtime() + Math.max(0, status.optLong("secondsLeft")) * 1000;
        statusMessage = describeAccess(status);
    }

    public static String describeAccess(JSONObject status) {
        String kind = status.optString("kind");
        if (kind.equals("paid")) {
            String mode = status.optBoolean("testMode") ? "TEST subscription · " : "";
            String ending = status.optBoolean("cancelAtPeriodEnd") ? " · ends at period expiry" : "";
            return mode + "Uber passenger access active" + ending;
        }
        if (kind.equals("not_started")) {
            return "Free trial: 50 scored Uber offers within 7 days. Starts when you begin monitoring.";
        }
        if (kind.equals("trial")) {
            // A present secondsLeft of zero or less means the trial ended. An absent key also
            // reads as 0, but has() sends that case on to the countdown text.
            if (status.optLong("secondsLeft") <= 0 && status.has("secondsLeft"))
                return "Your 7-day trial has ended.";
            // Days round up: secondsLeft 90,000 gives (90,000 + 86,399) / 86,400 = 2, and 1 second
            // gives 1 day.
            return status.optInt("remaining") + " offers remaining · "
                    + Math.max(0, (status.optLong("secondsLeft") + 86_399) / 86_400)
                    + " days left";
        }
        return "Subscription verification unavailable.";
    }

    public static synchronized JSONObject getAccessStatus() {
        // Returns a copy made from the string form, so callers cannot change the shared status
        // object.
        try { return new JSONObject(accessStatus.toString()); } catch (JSONException ignored) {
            return new JSONObject();
        }
    }
}
