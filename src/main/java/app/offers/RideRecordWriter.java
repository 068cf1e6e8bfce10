/*
 * Runnable that builds one JSON record from a scored offer snapshot and its recommendation
 * latency, then passes it with a fingerprint string to the shared OfferDatabase writer. The whole
 * build and write hold the writer's lock, so records are never interleaved with other code
 * synchronized on that writer. Passenger offers add trip details. When a delivery is present, the
 * record is labelled as a delivery and takes its fare and location source from the delivery
 * instead.
 */
package app.offers;

public final class RideRecordWriter implements Runnable {
    public final ScoreLogHost logHost; public final OfferDraft snapshot; public final long latencyMillis;
    public RideRecordWriter(ScoreLogHost logHost, OfferDraft snapshot, long latencyMillis) { this.logHost = logHost; this.snapshot = snapshot; this.latencyMillis = latencyMillis; }
    @Override public void run() {
        var logHost = this.logHost;
        var snapshot = this.snapshot;
        var latency = this.latencyMillis;
        var writer = logHost.writer;
        synchronized (writer) {
            try {
                var record = new org.json.JSONObject();
                record.put("timestamp", System.currentTimeMillis());
                // An empty strategyId nulls the id, name and revision together, so a record never
                // has a name or revision without its id.
                record.put("profileId", snapshot.strategyId.isEmpty() ? org.json.JSONObject.NULL : snapshot.strategyId);
                record.put("profileName", snapshot.strategyId.isEmpty() ? org.json.JSONObject.NULL : snapshot.strategyName);
                record.put("profileRevision", snapshot.strategyId.isEmpty() ? org.json.JSONObject.NULL : snapshot.revision);
                // rulesJson is parsed back into an object; malformed rules raise JSONException,
                // which is rethrown as IllegalStateException.
                record.put("profileRules", snapshot.rulesJson.isEmpty() ? org.json.JSONObject.NULL : new org.json.JSONObject(snapshot.rulesJson));
                // The fare comes from the delivery when one is present, otherwise from the trip.
                record.put("fare", (snapshot.delivery == null ? snapshot.trip.pay : snapshot.delivery.pay).toPlainString());
                record.put("totalMiles", snapshot.totalMiles.toPlainString());
                record.put("totalMinutes", snapshot.totalMinutes.toPlainString());
                record.put("rideScore", snapshot.score.toPlainString());
                record.put("grossHourly", snapshot.grossHourly.toPlainString());
                record.put("dollarsPerMile", snapshot.dollarsPerMile.toPlainString());
                record.put("recommendation", snapshot.recommendation); record.put("minimumFare", snapshot.minFare.toPlainString());
                record.put("decisionReasons", new org.json.JSONArray(snapshot.warnings));
                record.put("recommendationLatency", latency);
                record.put("acceptThreshold", snapshot.acceptScore.toPlainString());
                record.put("borderlineThreshold", snapshot.borderlineScore.toPlainString());
                // A fixed label for the formula; for example, a fare of 12 over 5 miles and 20
                // minutes gives 12/(5+20/10) = 12/7 ≈ 1.71.
                record.put("scoringVersion", "fare/(miles+minutes/10)-v1");
                record.put("recognitionConfidence", "two consistent OCR passes; static frame may be reused; not a calibrated probability");
                // Both branches set rideType, offerType and scoringModel, so every record has
                // those keys; only the trip branch adds pickup, trip and rating fields, with a
                // missing rider rating stored as JSON null.
                if (snapshot.trip != null) {
                    record.put("rideType", snapshot.trip.rideType); record.put("offerType", snapshot.trip.offerType); record.put("pickupMiles", snapshot.trip.hourly.toPlainString());
                    record.put("pickupMinutes", snapshot.trip.stops); record.put("tripMiles", snapshot.trip.distance.toPlainString());
                    record.put("tripMinutes", snapshot.trip.duration); record.put("riderRating", snapshot.trip.riderRating == null ? org.json.JSONObject.NULL : snapshot.trip.riderRating.toPlainString());
                    record.put("scoringModel", "passenger-total-travel");
                } else {
                    record.put("rideType", "Delivery"); record.put("offerType", "Delivery");
                    record.put("scoringModel", "delivery-displayed-totals");
                }
                // The boolean tells putLocationFields whether the source value comes from a delivery.
                OfferDatabase.putLocationFields(record, snapshot.delivery == null ? snapshot.trip.source : snapshot.delivery.tip, snapshot.delivery != null);
                // The offer description, prefixed with id and revision when a strategy is set; for
                // example, strategy s1 at revision 3 gives s1:3: followed by the description.
                var fingerprint = (snapshot.strategyId.isEmpty() ? "" : snapshot.strategyId + ":" + snapshot.revision + ":") + (snapshot.delivery == null ? snapshot.trip.describe() : snapshot.delivery.describe());
                writer.recordOffer(fingerprint, record);
            } catch (org.json.JSONException exception) { throw new IllegalStateException(exception); }
        }
    }
}
