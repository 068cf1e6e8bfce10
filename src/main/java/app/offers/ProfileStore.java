/*
 * Keeps the account's strategies in one preferences file: a JSON array of ids under "ids", each
 * profile as a JSON object under "profile." plus its id, and the chosen id under "active". The
 * methods that read or change profiles are synchronized on the class and start with ids() or
 * stored(), so an empty store gets its default profile first and an unknown id fails with a
 * user-facing IllegalArgumentException before any edit. read() turns the stored JSON into fresh
 * objects, while write() and putRules() store them back. Malformed stored JSON surfaces as
 * IllegalStateException.
 */
package app.offers;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The account's saved strategies. They live only in the "market_profiles" preferences, as JSON
// strings, because AccountSwitcher swaps that file per account and drops string sets.
public abstract class ProfileStore {

    public static synchronized MarketProfile getActiveProfile(Context context) {
        // ids() never returns an empty list, so the fallback ids.get(0) below always exists.
        ArrayList<String> ids = ids(context);
        String active = prefs(context).getString("active", "");
        // A missing or stale active id falls back to the first profile.
        return read(context, ids.contains(active) ? active : ids.get(0));
    }

    public static synchronized ArrayList<MarketProfile> listProfiles(Context context) {
        ArrayList<MarketProfile> profiles = new ArrayList<>();
        for (String id : ids(context)) profiles.add(read(context, id));
        return profiles;
    }

    public static synchronized MarketProfile getProfile(Context context, String id) {
        // Called only so an empty store gets its default profile; the list is discarded, and an
        // unknown id still throws "Strategy not found." from read().
        ids(context);
        return read(context, id);
    }

    // Validates before anything is written, so a rejected edit leaves the stored profile as it was.
    public static synchronized void updateProfile(Context context, MarketProfile profile) {
        // stored() throws for an unknown id, so this method never creates a profile; a stored
        // revision of 3 becomes 4, and a missing one gives 1.
        int revision = stored(context, profile.profileId).optInt("revision") + 1;
        // Passing the profile's own id lets it keep its name, or change only its case.
        String name = checkName(context, profile.profileName, profile.profileId);
        // Only the passenger rules are checked and written; read() later gives deliveryRules the
        // same object.
        validate(profile.passengerRules);
        SharedPreferences.Editor editor = prefs(context).edit();
        write(editor, profile.profileId, name, revision, profile.passengerRules);
        editor.apply();
        // The caller's copy is brought in line with what was stored: the trimmed name and the new
        // revision in its stamp.
        profile.profileName = name;
        stamp(profile.passengerRules, profile.profileId, name, revision);
    }

    public static synchronized void setActiveProfile(Context context, String id) {
        // Run only for its exception, so an unknown id never becomes active.
        stored(context, id);
        prefs(context).edit().putString("active", id).apply();
    }

    // Copies the rules of sourceId (null gives the app defaults); the new profile becomes active.
    public static synchronized void createProfile(Context context, String name, String sourceId) {
        ArrayList<String> ids = ids(context);
        String checked = checkName(context, name, null);
        // An unknown sourceId throws here, before anything is written; read() returns a fresh
        // copy, so the new profile shares no objects with the source.
        ScoringStrategy rules = sourceId == null ? new ScoringStrategy() : read(context, sourceId).passengerRules;
        String id = UUID.randomUUID().toString();
        ids.add(id);
        SharedPreferences.Editor editor = prefs(context).edit();
        write(editor, id, checked, 1, rules);
        // The profile, the longer id list and the new active id go out in one apply.
        editor.putString("ids", new JSONArray(ids).toString()).putString("active", id).apply();
    }

    public static synchronized void deleteProfile(Context context, String id) {
        ArrayList<String> ids = ids(context);
        // An unknown id fails here first, so deleting it from a one-profile store reports "not
        // found" rather than the keep-one message.
        stored(context, id);
        if (ids.size() == 1) throw new IllegalArgumentException("Keep at least one strategy.");
        ids.remove(id);
        SharedPreferences.Editor editor = prefs(context).edit().remove("profile." + id)
                .putString("ids", new JSONArray(ids).toString());
        // This reads the active id from before the edit; only when the deleted profile was active
        // does the first remaining one take over.
        if (id.equals(prefs(context).getString("active", ""))) editor.putString("active", ids.get(0));
        editor.apply();
    }

    /** The same limits scoreOffer checks, plus the ranges the Strategy screen offers. */
    public static void validate(ScoringStrategy r) {
        if (r.minFare.signum() < 0) throw new IllegalArgumentException("Minimum fare must be 0 or more.");
        if (r.borderlineScore.signum() < 0) throw new IllegalArgumentException("Borderline must be 0 or more.");
        // compareTo ignores scale, so accept 5.0 with borderline 5 passes.
        if (r.acceptScore.compareTo(r.borderlineScore) < 0) throw new IllegalArgumentException("Accept must be at least borderline.");
        if (r.minHourly.signum() < 0) throw new IllegalArgumentException("Minimum hourly must be 0 or more.");
        if (r.minPerMile.signum() < 0) throw new IllegalArgumentException("Minimum $/mile must be 0 or more.");
        // Both ends are allowed: 1 and 4.5 pass, 0.9 and 5.01 are rejected.
        if (r.minRating.compareTo(BigDecimal.ONE) < 0 || r.minRating.compareTo(BigDecimal.valueOf(5)) > 0) {
            throw new IllegalArgumentException("Rider rating must be between 1 and 5.");
        }
        for (int mode : new int[] {r.hourlyMode, r.mileageMode, r.ratingMode}) {
            if (mode < 1 || mode > 3) throw new IllegalArgumentException("Choose Off, Warn or Reject.");
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("market_profiles", Context.MODE_PRIVATE);
    }

    // An empty store first gets an active "Default strategy", so there is always one profile.
    public static ArrayList<String> ids(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            // A corrupt id list is a storage fault, not a user error, so it is not turned into
            // IllegalArgumentException.
            JSONArray array = new JSONArray(prefs(context).getString("ids", "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        // The returned list already holds the new id, so callers can use it at once.
        if (ids.isEmpty()) {
            String id = UUID.randomUUID().toString();
            ids.add(id);
            SharedPreferences.Editor editor = prefs(context).edit();
            write(editor, id, "Default strategy", 1, new ScoringStrategy());
            editor.putString("ids", new JSONArray(ids).toString()).putString("active", id).apply();
        }
        return ids;
    }

    public static JSONObject stored(Context context, String id) {
        String text = prefs(context).getString("profile." + id, null);
        if (text == null) throw new IllegalArgumentException("Strategy not found.");
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public static MarketProfile read(Context context, String id) {
        // Each call builds new objects, so edits to a returned profile stay unseen until
        // updateProfile stores them.
        JSONObject json = stored(context, id);
        try {
            JSONObject rules = json.getJSONObject("rules");
            ScoringStrategy r = new ScoringStrategy();
            // A missing key makes getString or getInt throw, which ends as IllegalStateException.
            r.acceptScore = OfferParser.parseDecimal(rules.getString("accept"));
            r.borderlineScore = OfferParser.parseDecimal(rules.getString("borderline"));
            r.minFare = OfferParser.parseDecimal(rules.getString("minimumFare"));
            r.minHourly = OfferParser.parseDecimal(rules.getString("hourly"));
            r.minPerMile = OfferParser.parseDecimal(rules.getString("mileage"));
            r.minRating = OfferParser.parseDecimal(rules.getString("rating"));
            r.hourlyMode = rules.getInt("hourlyMode");
            r.mileageMode = rules.getInt("mileageMode");
            r.ratingMode = rules.getInt("ratingMode");
            MarketProfile profile = new MarketProfile();
            profile.profileId = id;
            profile.profileName = json.getString("name");
            profile.passengerRules = r;
            // Delivery is not scored in this plan; it shares the passenger rules.
            profile.deliveryRules = r;
            // The revision comes from storage, so a read profile and its scored offers carry the
            // revision last written.
            stamp(r, id, profile.profileName, json.getInt("revision"));
            return profile;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Only fills the editor; the caller must apply it, which lets a profile be written together
     * with "ids" and "active".
     */
    public static void write(SharedPreferences.Editor editor, String id, String name, int revision, ScoringStrategy r) {
        try {
            JSONObject json = new JSONObject().put("id", id).put("name", name).put("revision", revision)
                    .put("rules", putRules(new JSONObject(), r));
            editor.putString("profile." + id, json.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    // Decimals are kept as plain strings so they come back exactly as entered.
    public static JSONObject putRules(JSONObject json, ScoringStrategy r) throws JSONException {
        return json.put("accept", r.acceptScore.toPlainString())
                .put("borderline", r.borderlineScore.toPlainString())
                .put("minimumFare", r.minFare.toPlainString())
                .put("hourly", r.minHourly.toPlainString())
                .put("mileage", r.minPerMile.toPlainString())
                .put("rating", r.minRating.toPlainString())
                .put("hourlyMode", r.hourlyMode)
                .put("mileageMode", r.mileageMode)
                .put("ratingMode", r.ratingMode);
    }

    // scoreOffer copies these into every offer, so history rows and sync name the profile and
    // rules that scored it.
    public static void stamp(ScoringStrategy r, String id, String name, int revision) {
        r.strategyId = id;
        r.strategyName = name;
        r.revision = revision;
        try {
            // The stamped JSON holds the identity and the rules together, for example
            // {"id":…,"name":"Weekday","revision":2,"accept":…}.
            r.rulesJson = putRules(new JSONObject().put("id", id).put("name", name).put("revision", revision), r).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    // Names are trimmed, 1-40 characters, and unique ignoring case; ownId is left out of the
    // comparison so a profile can keep its own name.
    public static String checkName(Context context, String name, String ownId) {
        // " Weekday " is stored as "Weekday"; a 41-character name after trimming is rejected.
        String trimmed = name.trim();
        if (trimmed.isEmpty() || trimmed.length() > 40) throw new IllegalArgumentException("Enter a name of 1 to 40 characters.");
        for (String id : ids(context)) {
            // For a new profile ownId is null, so every existing name is compared; "weekday"
            // clashes with "Weekday".
            if (!id.equals(ownId) && stored(context, id).optString("name").equalsIgnoreCase(trimmed)) {
                throw new IllegalArgumentException("A strategy with this name already exists.");
            }
        }
        return trimmed;
    }
}
