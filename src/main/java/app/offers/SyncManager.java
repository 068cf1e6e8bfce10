/*
 * Synchronizes the signed-in account's profiles and locally captured offer observations with a
 * REST backend, and restores cloud offers into the local database. Work starts either on a single
 * background thread, guarded by syncRunning, or through a scheduled job. performSync uploads
 * profiles, then pending observations, then pulls pages of stored offers, and finally writes a
 * status text and reschedules itself if work remains. Rate limiting is shared through
 * rateLimitedOwner and rateLimitedUntil on the elapsed-realtime clock, and the run stops as soon
 * as a recheck finds that the signed-in user id has changed.
 */
package app.offers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;

import com.lornerel.SyncJobService;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.MessageFormatter;

public abstract class SyncManager {
    /**
     * Volatile so that a status written on the sync thread is seen by readers on other threads.
     */
    public static volatile String syncStatus = "Waiting to sync";
    public static final ExecutorService syncExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Only a caller that moves this from false to true queues a sync run.
     */
    public static final AtomicBoolean syncRunning = new AtomicBoolean();
    public static volatile String rateLimitedOwner = "";
    /**
     * Based on elapsedRealtime, so wall-clock changes do not move the deadline; as a static field
     * it resets when the process restarts.
     */
    public static volatile long rateLimitedUntil;

    /**
     * Creates and stores a random UUID on the first call and returns the stored value afterwards;
     * commit writes synchronously before the id is returned.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cloud_device", Context.MODE_PRIVATE);
        String id = preferences.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return id;
    }

    public static void requestSync(Context context) {
        if (!AccountSession.hasSession(context)) {
            return;
        }
        scheduleSyncJob(context);
        EmptySyncCallback task = new EmptySyncCallback();
        // While a run is already marked as active, the task is run directly instead of queuing a
        // second sync.
        if (syncRunning.compareAndSet(false, true)) {
            Context appContext = context.getApplicationContext();
            // The application context is passed so the queued work does not hold on to a
            // shorter-lived caller context.
            syncExecutor.execute(new UiTaskRunnable(3, appContext, task));
        } else {
            task.run();
        }
    }

    public static void scheduleSyncJob(Context context) {
        if (!AccountSession.hasSession(context)) {
            return;
        }
        String accountId = AccountSession.getUserId(context);
        // Example: with the limit ending in 120 s the delay becomes 120000 ms; once the limit has
        // passed, the negative remainder loses to the 15 s floor.
        long minimumDelay = 15000L;
        // While the account is rate limited, the job waits until the limit expires.
        if (accountId.equals(rateLimitedOwner)) {
            minimumDelay = Math.max(minimumDelay, rateLimitedUntil - SystemClock.elapsedRealtime());
        }
        // A fixed job id makes each new schedule replace the pending job instead of adding
        // another.
        JobInfo job = new JobInfo.Builder(
                8431,
                new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(minimumDelay)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }


    public static void performSync(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String accountId = AccountSession.getUserId(context);
        if (accountId.isEmpty()) {
            return;
        }
        String accessToken = AccountSession.getAccessToken(context, accountId);
        boolean limited = accountId.equals(rateLimitedOwner)
                && SystemClock.elapsedRealtime() < rateLimitedUntil;
        boolean invalidData = false;
        if (!limited) {
            MessageFormatter.request("POST",
                    "/rest/v1/rpc/sync_profile", accessToken, new JSONObject());
            // Returns if the account changed during the request, so no profile data is sent under
            // a different signed-in user.
            if (!accountId.equals(AccountSession.getUserId(context))) {
                return;
            }
            ArrayList<MarketProfile> strategies;
            // The id is checked again while holding the AccountSwitcher.class monitor, so the
            // check and the listing happen under the same lock.
            synchronized (AccountSwitcher.class) {
                if (!accountId.equals(AccountSession.getUserId(context))) {
                    return;
                }
                strategies = ProfileStore.listProfiles(context);
            }
            for (MarketProfile strategy : strategies) {
                if (!accountId.equals(AccountSession.getUserId(context))) {
                    return;
                }
                try {
                    MessageFormatter.request("POST",
                            "/rest/v1/rpc/sync_strategy",
                            accessToken,
                            new JSONObject().put(
                                    "strategy", new JSONObject(strategy.passengerRules.rulesJson)));
                } catch (CaptureException e) {
                    // PT429 starts a ten-minute limit for this account and stops the profile loop;
                    // because limited is set, the observation uploads below are skipped too.
                    if (e.code == 429
                            && e.detail.equals("PT429")) {
                        rateLimitedOwner = accountId;
                        rateLimitedUntil = SystemClock.elapsedRealtime() + 10 * 60_000L;
                        limited = true;
                        break;
                    }
                    // PT422 marks this profile as rejected and moves on to the next one; any other
                    // error propagates out of performSync.
                    if (e.code == 422 && e.detail.equals("PT422")) {
                        invalidData = true;
                        continue;
                    }
                    throw e;
                }
            }
        }
        try (OfferDatabase database = new OfferDatabase(context, accountId)) {
            int uploads = 0;
            // uploads counts every attempt, rejected ones included. No new batch is fetched once
            // 250 attempts have been made, though the batch in progress may push past that number.
            while (!limited && uploads < 250) {
                ArrayList<JSONObject> pending = database.pendingObservations();
                if (pending.isEmpty()) {
                    break;
                }
                for (JSONObject observation : pending) {
                    if (!accountId.equals(AccountSession.getUserId(context))) {
                        return;
                    }
                    // A fresh token is read for each observation.
                    accessToken = AccountSession.getAccessToken(context, accountId);
                    String observationId = observation.getString("observationId");
                    try {
                        uploads++;
                        MessageFormatter.request("POST",
                                "/rest/v1/rpc/sync_offer",
                                accessToken,
                                new JSONObject()
                                        .put("observation_id", observationId)
                                        .put("device", getDeviceId(context))
                                        .put("record", observation));
                        // If the account changed during the request, the row is left unsynced and
                        // the run ends.
                        if (!accountId.equals(AccountSession.getUserId(context))) {
                            return;
                        }
                        database.getWritableDatabase().execSQL(
                                "UPDATE cloud_observations SET synced=1 WHERE id=? AND owner_id=?",
                                new Object[]{observationId, database.ownerId});
                    } catch (CaptureException e) {
                        if (!accountId.equals(AccountSession.getUserId(context))) {
                            return;
                        }
                        if (e.code == 429
                                && e.detail.equals("PT429")) {
                            rateLimitedOwner = accountId;
                            rateLimitedUntil = SystemClock.elapsedRealtime() + 10 * 60_000L;
                            limited = true;
                            break;
                        }
                        if (e.code == 422 && e.detail.equals("PT422")) {
                            // Only unsynced rows get the error marker; they stay at synced=0 and
                            // are counted as errors in the summary below.
                            database.getWritableDatabase().execSQL(
                                    "UPDATE cloud_observations SET sync_error=? WHERE id=? "
                                            + "AND owner_id=? AND synced=0",
                                    new Object[]{"0.12.8:validation",
                                            observationId, database.ownerId});
                            // Skips to the next observation without marking this one synced.
                            continue;
                        }
                        throw e;
                    }
                }
            }
            // Restore offers from the cloud page by page, remembering the offset between runs.
            SharedPreferences preferences =
                    context.getSharedPreferences("cloud_cursor_" + accountId, Context.MODE_PRIVATE);
            // The offset is stored per account, so each account resumes its own restore.
            int offset = preferences.getInt("offset", 0);
            boolean backfillContinues = false;
            // At most 5 pages of 100, that is 500 rows, per run. Example: from offset 200, a full
            // page moves it to 300 and continues; a page of 40 then gives 340, clears
            // backfillContinues and stops. Restoring runs even while uploads are rate limited.
            for (int page = 0; page < 5; page++) {
                if (!accountId.equals(AccountSession.getUserId(context))) {
                    return;
                }
                accessToken = AccountSession.getAccessToken(context, accountId);
                JSONArray rows = new JSONArray(MessageFormatter.request("GET",
                        "/rest/v1/offers?select=id,extracted_data" +
                                "&user_id=eq." + accountId +
                                "&order=created_at.asc,id.asc&limit=100&offset=" + offset,
                        accessToken,
                        null));
                for (int i = 0; i < rows.length(); i++) {
                    if (!accountId.equals(AccountSession.getUserId(context))) {
                        return;
                    }
                    JSONObject row = rows.getJSONObject(i);
                    database.importCloudObservation(
                            row.getString("id"),
                            row.getJSONObject("extracted_data"));
                }
                offset += rows.length();
                // Committed after every page, so an interrupted run resumes after the last
                // completed page.
                preferences.edit().putInt("offset", offset).commit();
                // After five full pages this stays true, which keeps the restore going in a later
                // job.
                backfillContinues = rows.length() == 100;
                if (!backfillContinues) {
                    break;
                }
            }
            int pending;
            try (Cursor cursor = database.getReadableDatabase().rawQuery(
                    "SELECT count(*) FROM cloud_observations WHERE owner_id=? AND synced=0",
                    new String[]{database.ownerId})) {
                cursor.moveToFirst();
                pending = cursor.getInt(0);
            }
            int errors;
            try (Cursor cursor = database.getReadableDatabase().rawQuery(
                    "SELECT count(*) FROM cloud_observations WHERE owner_id=? "
                            + "AND synced=0 AND sync_error IS NOT NULL",
                    new String[]{database.ownerId})) {
                cursor.moveToFirst();
                errors = cursor.getInt(0);
            }
            // Order of precedence: rate limit, then rejected records, then pending uploads, then
            // completion; the last branch covers nothing pending while the restore is unfinished.
            syncStatus = limited
                    ? "Upload allowance reached. Offers remain on this device; sync retries later."
                    : errors > 0 || invalidData
                    ? "Some records need sync review. Original data remains on this device."
                    : pending > 0
                    ? pending + " observations waiting to sync"
                    : pending == 0 && !backfillContinues
                    ? "Synced. New offers are backed up automatically."
                    : "Cloud history restoration continues in the background";
            // Example: 3 pending rows that all carry errors, no limit and a finished restore give
            // no reschedule, because those rows are not retried on their own.
            if (pending > errors || backfillContinues || limited) {
                scheduleSyncJob(context);
            }
        }
    }
}
