/*
 * Moves the app between signed-in accounts and signs out. switchAccount saves the live
 * "market_profiles" and "settings" preferences under names suffixed with the previous owner's id.
 * It then either claims owner-less offer rows for the first account recorded as legacy owner, or
 * restores the incoming account's saved copies, and records the new owner in "account_scope". Both
 * switchAccount and signOut refuse to run while CaptureService.running is set, and both are
 * synchronized on the class, so they never interleave. Both also reset access state and the latest
 * draft; switchAccount writes the new session and requests a sync.
 */
package app.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import com.lornerel.CaptureService;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.offers.DetectionStats;

public abstract class AccountSwitcher {

    /** Makes the signed-in user the working account, swapping the per-account preferences. */
    public static synchronized void switchAccount(Context context, JSONObject auth) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {

        // Checked before any read or write, so no preference or database state changes while
        // capture runs.
        if (CaptureService.running) {
            throw new IllegalStateException("Stop monitoring before switching accounts.");
        }
        // Throws JSONException if auth lacks user.id, before anything has been written.
        String id = auth.getJSONObject("user").getString("id");
        SharedPreferences scope = context.getSharedPreferences("account_scope", Context.MODE_PRIVATE);
        // An empty string means no account has been made the working owner yet.
        String previous = scope.getString("working_owner", "");

        // Signing in again as the same owner skips every copy step but still refreshes the session
        // below.
        if (! previous.equals(id)) {
            // The outgoing owner's live sets are saved before anything is restored, or that
            // owner's edits would be overwritten. Example: switching from "a" to "b" writes
            // market_profiles into markets_a and settings into rules_a.
            if (! previous.isEmpty()) {
                copyPreferences(context.getSharedPreferences("market_profiles",
                                        Context.MODE_PRIVATE),
                                context.getSharedPreferences("markets_" + previous, Context.MODE_PRIVATE));
                copyPreferences(context.getSharedPreferences("settings", Context.MODE_PRIVATE),
                        context.getSharedPreferences("rules_" + previous, Context.MODE_PRIVATE));
            }

            // Only the first switch with no legacy owner runs the row update, and that account
            // keeps the current live preferences instead of restoring saved ones.
            if (scope.getString("legacy_owner", "").isEmpty()) {
                // try-with-resources closes the database helper even if the update throws.
                try (OfferDatabase db = new OfferDatabase(context, "")) {
                    db.getWritableDatabase().execSQL("UPDATE offer_owners SET owner_id=? WHERE owner_id=''",
                            new Object[] { id });
                }
                // commit() writes synchronously, so the marker is stored before working_owner
                // changes.
                scope.edit().putString("legacy_owner", id).commit();
            }

            else {
                // For a later account, its saved copies replace the live sets; an id never saved
                // before has empty saved sets, so copyPreferences leaves the live ones empty.
                copyPreferences(context.getSharedPreferences("markets_" + id, Context.MODE_PRIVATE),
                        context.getSharedPreferences("market_profiles", Context.MODE_PRIVATE));
                copyPreferences(context.getSharedPreferences("rules_" + id, Context.MODE_PRIVATE),
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE));
            }
            // Written last, so if a copy above throws, the previous owner stays recorded and the
            // next call starts from the same state.
            scope.edit().putString("working_owner", id).commit();
        }
        // These steps run on every call, including a repeat sign-in as the same owner.
        AccessManager.reset();
        AccountSession.writeSession(context, auth);
        DetectionStats.shared.latestDraft = null;
        SyncManager.requestSync(context);
    }


    /** Replaces the target preferences with a copy of the source preferences. */
    public static void copyPreferences(SharedPreferences source, SharedPreferences target) {
        // SharedPreferences applies a queued clear() before the puts on commit, so the target ends
        // with exactly the source's entries of the handled types.
        SharedPreferences.Editor editor = target.edit().clear();

        // Values of any other type, such as string sets, match no branch and are dropped from the
        // target.
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            Object value = entry.getValue();

            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            }

            else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            }

            else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            }

            else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            }

            else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            }
        }
        // The whole copy lands in one commit; a false result becomes an exception, which in
        // switchAccount stops before working_owner is updated.
        if (! editor.commit()) throw (new IllegalStateException("Could not save account preferences"));
    }

    /**
     * Interleaves the characters of both strings; the first may be at most one character longer.
     */
    public static String interleaveChars(String validString, String inputString) {
        // Only a length difference of 0 or 1 (first minus second) passes; ("abc","xy") is accepted
        // and ("ab","xyz") throws.
        if ((validString.length() - inputString.length()) < 0 || (validString.length() - inputString.length()) > 1)
            throw new IllegalArgumentException("Invalid input received");
        StringBuilder sb = new StringBuilder(validString.length() + inputString.length());
        // Appends the second string's character at the same index when it exists; ("abc","xy")
        // gives "axbyc".
        for (int i = 0; i < validString.length(); i++) {
            sb.append(validString.charAt(i));

            if (inputString.length() > i) {
                sb.append(inputString.charAt(i));
            }

        }
        return sb.toString();
    }

    /**
     * Clears local sign-in state only and makes no network call; the server logout is left to the
     * caller.
     */
    public static synchronized void signOut(Context context) {
        if (CaptureService.running) {
            throw new IllegalStateException("Stop monitoring before signing out.");
        }
        AccessManager.reset();
        // Holding the AccountSession class lock makes the file delete and cache reset one step for
        // any code that also locks on that class.
        synchronized (AccountSession.class) {
            AccountSession.sessionFile(context).delete();
            AccountSession.cachedSession = null;
            // The loaded flag is set with a null cache, so a later read sees no session without
            // reloading the deleted file.
            AccountSession.sessionLoaded = true;
        }
        // Also removes any pending sign-in flow, which AuthCallbackHandler needs to complete a
        // callback.
        new AtomicFile(new File(context.getNoBackupFilesDir(), "auth-flow.enc")).delete();
        DetectionStats.shared.latestDraft = null;
    }
}
