/*
 * Keeps captured ride offers in a local SQLite file and tracks, per account owner, which of them
 * still have to be uploaded as cloud observations. The offers table holds each offer's JSON;
 * offer_owners maps each offer row to one owner and an observation id; cloud_observations holds
 * queued JSON with a synced flag and an optional sync_error. recordOffer stores an offer through
 * upsertLegacyOffer, queues an observation and schedules SyncManager. importCloudObservation
 * brings downloaded observations back in as already synced, pendingObservations hands out upload
 * batches, and recentOffers and exportCsv read history. Every query is scoped to ownerId.
 */
package app.offers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfferDatabase extends SQLiteOpenHelper {
    /**
     * The application context is kept rather than the caller's so the helper does not hold a
     * short-lived context; it is used for package info, preferences and sync scheduling.
     */
    public final Context appContext;
    /**
     * Scopes every read and write. An empty string still stores and reads offers, but recordOffer
     * then queues no observation and schedules no sync.
     */
    public final String ownerId;

    public OfferDatabase(Context context, String ownerId) { super(context, "offers.db", null, 1); appContext=context.getApplicationContext(); this.ownerId=ownerId; }
    /**
     * The owner is read once from the account session, so a change of account needs a new
     * instance.
     */
    public OfferDatabase(Context context) { this(context, AccountSession.getUserId(context)); }

    /**
     * Runs only when the file is first created; the owner and cloud tables are built in onOpen
     * instead, so they exist on every open whether or not the file is new.
     */
    @Override public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offers(id INTEGER PRIMARY KEY, timestamp INTEGER NOT NULL, fingerprint TEXT NOT NULL, data TEXT NOT NULL)");
        db.execSQL("CREATE INDEX offer_time ON offers(timestamp)");
    }

    @Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        boolean hasOwnerMap;
        // This must be checked before the CREATE below, which would make it always true; the
        // answer decides how existing offers are backfilled into the mapping.
        try (Cursor cursor=db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='offer_owners'", null)) {
            hasOwnerMap=cursor.moveToFirst();
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS offer_owners(history_id INTEGER PRIMARY KEY,owner_id TEXT NOT NULL,observation_id TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_observations(id TEXT PRIMARY KEY,owner_id TEXT NOT NULL,history_id INTEGER,data TEXT NOT NULL,synced INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS cloud_pending ON cloud_observations(owner_id,synced)");
        // Adds the sync_error column if missing and clears errors not recorded by version 0.12.8
        synchronized (OfferDatabase.class) { db.beginTransaction(); try { boolean hasSyncErrorColumn=false; try (Cursor column=db.rawQuery("PRAGMA table_info(cloud_observations)", null)){while(column.moveToNext()) if("sync_error".equals(column.getString(1))) hasSyncErrorColumn=true;}
            // Rows whose error is reset to NULL become visible to pendingObservations again, since
            // it skips any row with a non-null sync_error.
            if(!hasSyncErrorColumn) db.execSQL("ALTER TABLE cloud_observations ADD COLUMN sync_error TEXT"); db.execSQL("CREATE INDEX IF NOT EXISTS cloud_rejected ON cloud_observations(sync_error) WHERE sync_error IS NOT NULL"); db.execSQL("UPDATE cloud_observations SET sync_error=NULL WHERE sync_error IS NOT NULL AND sync_error NOT LIKE ?",new Object[]{"0.12.8:%"});db.setTransactionSuccessful();} finally{db.endTransaction();}}
        // On the first open with the mapping table, every offer gets owner '' and the placeholder
        // 'legacy-<id>'. Later opens claim only offers above the largest mapped history_id, for
        // the stored working_owner (default ''); e.g. max history_id 40 with offers up to 42 maps
        // rows 41 and 42. INSERT OR IGNORE leaves existing mappings alone.
        if (!hasOwnerMap) db.execSQL("INSERT OR IGNORE INTO offer_owners(history_id,owner_id,observation_id) SELECT id,'','legacy-'||id FROM offers");
        else db.execSQL("INSERT OR IGNORE INTO offer_owners(history_id,owner_id,observation_id) SELECT id,?,'legacy-'||id FROM offers WHERE id>(SELECT coalesce(max(history_id),0) FROM offer_owners)",new Object[]{appContext.getSharedPreferences("account_scope",Context.MODE_PRIVATE).getString("working_owner","")});
    }

    /**
     * Absent values are written as JSONObject.NULL so each key is present and isNull is true,
     * which is what upsertLegacyOffer checks when filling gaps. A status is "not shown" when the
     * text is null, else "truncated" if it had an ellipsis, else "shown".
     */
    public static void putLocationFields(JSONObject json, TripLocations locations, boolean delivery) throws JSONException {
        Object pickup=locations.pickupText;
        json.put("pickupPoint",pickup==null?JSONObject.NULL:pickup);
        Object destination=locations.dropoffText;
        json.put("destinationPoint",destination==null?JSONObject.NULL:destination);
        Object originCity=locations.pickupAddress;
        json.put("originCity",originCity==null?JSONObject.NULL:originCity);
        Object destinationCity=locations.dropoffAddress;
        json.put("destinationCity",destinationCity==null?JSONObject.NULL:destinationCity);
        json.put("pickupPointStatus",locations.pickupText==null?"not shown":locations.pickupHasEllipsis?"truncated":"shown");
        json.put("destinationPointStatus",locations.dropoffText==null?"not shown":locations.dropoffHasEllipsis?"truncated":"shown");
        json.put("pickupPointConfirmed",locations.pickupTextMatches);
        json.put("destinationPointConfirmed",locations.dropoffTextMatches);
        json.put("originCityConfirmed",locations.pickupAddressMatches);
        json.put("destinationCityConfirmed",locations.dropoffAddressMatches);
        json.put("locationSource","visible_offer_text");
        json.put("originDefinition",delivery?"delivery_pickup":"passenger_pickup");
        json.put("driverCity",JSONObject.NULL);
    }

    public final boolean recordOffer(String fingerprint, JSONObject json) {
        Context context=appContext;
        String owner=ownerId;
        // Both stamps share one try, so if the package lookup fails neither appVersion nor
        // platform is written, yet the offer is still stored. platform is "delivery_unknown" only
        // when rideType is exactly "Delivery".
        try{json.put("appVersion",context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName);
        json.put("platform",json.optString("rideType").equals("Delivery")?"delivery_unknown":"uber");}catch(Exception ignored){}
        // The lookup after the upsert returns the newest row for this fingerprint and owner, which
        // is either the new row or the merged earlier one. Each call with a non-empty owner queues
        // a fresh UUID observation, so a repeat sighting inside the window queues a second one for
        // the same row. The observation is a copy, so observationId never enters the stored offer.
        // The mapping is relinked only while it still holds a legacy placeholder. The sync job is
        // scheduled in finally, even when the transaction failed. Returns true only for a new row.
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); boolean inserted; long historyId;try { inserted=upsertLegacyOffer(fingerprint, json); try(Cursor cursor=db.rawQuery("SELECT o.id FROM offers o JOIN offer_owners m ON o.id=m.history_id WHERE o.fingerprint=? AND m.owner_id=? ORDER BY o.id DESC LIMIT 1",new String[]{fingerprint,owner})){ if(!cursor.moveToFirst()) throw new IllegalStateException("Missing local offer"); historyId=cursor.getLong(0);} if(!owner.isEmpty()){String observationId=UUID.randomUUID().toString();JSONObject observation=new JSONObject(json.toString());observation.put("observationId",observationId);ContentValues values=new ContentValues();values.put("id",observationId);values.put("owner_id",owner);values.put("history_id",historyId);values.put("data",observation.toString());db.insertOrThrow("cloud_observations",null,values);db.execSQL("UPDATE offer_owners SET observation_id=? WHERE history_id=? AND observation_id LIKE 'legacy-%'",new Object[]{observationId,historyId});}db.setTransactionSuccessful(); } catch (JSONException error){throw new IllegalStateException(error);} finally { db.endTransaction(); if(!owner.isEmpty()) SyncManager.scheduleSyncJob(context);} return inserted; }

    // Fills missing location fields of the same offer seen in the last 90 seconds, or inserts it as new
    public final boolean upsertLegacyOffer(String fingerprint, JSONObject json) {
        long now=System.currentTimeMillis();
        // The window is exclusive: with now=1,000,000 only rows with timestamp above 910,000
        // match. Only the first row returned is used.
        try (Cursor cursor=getReadableDatabase().rawQuery("SELECT o.id,o.data FROM offers o JOIN offer_owners m ON o.id=m.history_id WHERE o.fingerprint=? AND o.timestamp>? AND m.owner_id=?", new String[]{fingerprint,Long.toString(now-90000),ownerId})) {
            // Any match returns false, whether or not a field was filled and even if the stored
            // JSON could not be parsed.
            if(cursor.moveToFirst()) {
                boolean changed=false; try{
                    JSONObject old=new JSONObject(cursor.getString(1));
                    // Values already stored are never overwritten. Each filled field also copies
                    // its Confirmed flag (false if missing), and only the two Point fields copy a
                    // Status.
                    for(String field:new String[]{"pickupPoint","destinationPoint","originCity","destinationCity"})
                        if(old.isNull(field)&&!json.isNull(field)){old.put(field,json.get(field));String confirmed=field.equals("pickupPoint")?"pickupPointConfirmed":field.equals("destinationPoint")?"destinationPointConfirmed":field+"Confirmed";old.put(confirmed,json.optBoolean(confirmed));if(field.endsWith("Point"))old.put(field+"Status",json.optString(field+"Status"));changed=true;}
                    // Metadata is refreshed only when a location was filled. Timestamp and
                    // fingerprint stay as they were, so the 90-second window still counts from the
                    // first sighting.
                    if(changed){for(String field:new String[]{"originDefinition","locationSource","driverCity"})if(json.has(field))old.put(field,json.get(field));ContentValues values=new ContentValues();values.put("data",old.toString());getWritableDatabase().update("offers",values,"id=?",new String[]{cursor.getString(0)});}
                }catch(JSONException ignored){} return false; }
        }
        // REPLACE overwrites any stale mapping that has the same history_id, and the placeholder
        // id marks the row as not yet linked to an observation.
        ContentValues values=new ContentValues(); values.put("timestamp",now); values.put("fingerprint",fingerprint); values.put("data",json.toString()); long id=getWritableDatabase().insertOrThrow("offers",null,values); ContentValues map=new ContentValues(); map.put("history_id",id); map.put("owner_id",ownerId); map.put("observation_id","legacy-"+id); getWritableDatabase().insertWithOnConflict("offer_owners",null,map,SQLiteDatabase.CONFLICT_REPLACE); return true;
    }

    public final void importCloudObservation(String observationId, JSONObject json) {
        String owner=ownerId; SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{
            // An observation already known for this owner is a no-op, committing the empty
            // transaction.
            try(Cursor exact=db.rawQuery("SELECT 1 FROM cloud_observations WHERE id=? AND owner_id=?",new String[]{observationId,owner})){if(exact.moveToFirst()){db.setTransactionSuccessful();return;}}
            // For CSV imports, the owner's offers not yet linked to any of the owner's
            // observations are scanned in id order. A match needs equal timestamp and rideType,
            // and all seven numeric fields present in both and equal by parseDecimal. The first
            // match is linked with synced=1 and its mapping relinked; a parse failure aborts the
            // whole import.
            if("deduplicated_csv_v1".equals(json.optString("importMethod"))) try(Cursor candidates=db.rawQuery("SELECT o.id,o.data FROM offers o JOIN offer_owners m ON o.id=m.history_id WHERE m.owner_id=? AND NOT EXISTS(SELECT 1 FROM cloud_observations b WHERE b.owner_id=? AND b.history_id=o.id) ORDER BY o.id",new String[]{owner,owner})){while(candidates.moveToNext()){try{JSONObject local=new JSONObject(candidates.getString(1));boolean same=local.optLong("timestamp")==json.optLong("timestamp")&&local.optString("rideType").equals(json.optString("rideType"));for(String field:new String[]{"fare","pickupMiles","pickupMinutes","tripMiles","tripMinutes","totalMiles","totalMinutes"}) same&=!local.isNull(field)&&!json.isNull(field)&&OfferParser.parseDecimal(local.optString(field)).compareTo(OfferParser.parseDecimal(json.optString(field)))==0;if(!same) continue;long historyId=candidates.getLong(0);ContentValues values=new ContentValues();values.put("id",observationId);values.put("owner_id",owner);values.put("history_id",historyId);values.put("data",json.toString());values.put("synced",1);db.insertOrThrow("cloud_observations",null,values);db.execSQL("UPDATE offer_owners SET observation_id=? WHERE history_id=? AND owner_id=?",new Object[]{observationId,historyId,owner});db.setTransactionSuccessful();return;}catch(JSONException error){throw new IllegalStateException(error);}}}
            // With no match, a new offer row is created with fingerprint "cloud:<id>", timestamp
            // from the JSON (0 if absent) and synced=1, so it is never queued for upload again.
            String fingerprint="cloud:"+observationId; ContentValues values=new ContentValues(); values.put("timestamp",json.optLong("timestamp")); values.put("fingerprint",fingerprint); values.put("data",json.toString()); long historyId=db.insertOrThrow("offers",null,values); ContentValues map=new ContentValues(); map.put("history_id",historyId); map.put("owner_id",owner); map.put("observation_id",observationId); db.insertWithOnConflict("offer_owners",null,map,SQLiteDatabase.CONFLICT_REPLACE); ContentValues observation=new ContentValues(); observation.put("id",observationId); observation.put("owner_id",owner); observation.put("history_id",historyId); observation.put("data",json.toString()); observation.put("synced",1); db.insertOrThrow("cloud_observations",null,observation); db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }

    /**
     * Returns at most 25 rows in insertion order, skipping rows with sync_error. The id column
     * overwrites any observationId in the data. Rows stay pending until synced or sync_error is
     * set.
     */
    public final ArrayList<JSONObject> pendingObservations() { ArrayList<JSONObject> result=new ArrayList<>(); try(Cursor cursor=getReadableDatabase().rawQuery("SELECT id,data FROM cloud_observations WHERE owner_id=? AND synced=0 AND sync_error IS NULL ORDER BY rowid LIMIT ?",new String[]{ownerId,Integer.toString(25)})){while(cursor.moveToNext())try{result.add(new JSONObject(cursor.getString(1)).put("observationId",cursor.getString(0)));}catch(JSONException error){throw new IllegalStateException(error);}} return result; }

    public final ArrayList<JSONObject> recentOffers() {
        ArrayList<JSONObject> offers = new ArrayList<>();
        // Newest first with id as tie-breaker. Rows with unreadable JSON are skipped, so fewer
        // than 200 may come back.
        try (Cursor cursor=getReadableDatabase().rawQuery("SELECT o.data FROM offers o JOIN offer_owners m ON o.id=m.history_id WHERE m.owner_id=? ORDER BY o.timestamp DESC,o.id DESC LIMIT 200", new String[]{ownerId})) {
            while (cursor.moveToNext()) try { offers.add(new JSONObject(cursor.getString(0))); } catch (JSONException ignored) { }
        }
        return offers;
    }

    public final String exportCsv() {
        // The array order is both the header and the column order of every row.
        String[] fields={"timestamp","rideType","offerType","fare","pickupMiles","pickupMinutes","tripMiles","tripMinutes","totalMiles","totalMinutes","riderRating","rideScore","grossHourly","dollarsPerMile","recommendation","recognitionConfidence","recommendationLatency","pickupPoint","destinationPoint","originCity","destinationCity","pickupPointStatus","destinationPointStatus","pickupPointConfirmed","destinationPointConfirmed","originCityConfirmed","destinationCityConfirmed","locationSource","originDefinition","driverCity","scoringModel","acceptThreshold","borderlineThreshold","scoringVersion","opportunityId","acceptedByMe","acceptedWhileOnTrip","acceptedMarkedAt","acceptanceSource","reportedIdleGapMs","idleGapSource","waitStartedAt","waitEndedAt","waitDurationMs","waitStatus","waitSource","minimumFare","decisionReasons","profileId","profileName","profileRevision","profileRules"};
        StringBuilder csv=new StringBuilder(String.join(",",fields)).append('\n');
        try (Cursor cursor=getReadableDatabase().rawQuery("SELECT o.data FROM offers o JOIN offer_owners m ON o.id=m.history_id WHERE m.owner_id=? ORDER BY o.timestamp,o.id", new String[]{ownerId})) {
            // Oldest first. Every value is quoted, with inner quotes doubled: He said "hi" becomes
            // "He said ""hi""". Null or missing keys give "", and rows with unreadable JSON are
            // left out entirely.
            while (cursor.moveToNext()) try { JSONObject object=new JSONObject(cursor.getString(0)); for(int i=0;i<fields.length;i++){if(i>0)csv.append(',');String value=object.isNull(fields[i])?"":object.optString(fields[i],"");csv.append('"').append(value.replace("\"","\"\"")).append('"');} csv.append('\n'); } catch (JSONException ignored) { }
        }
        return csv.toString();
    }
}
