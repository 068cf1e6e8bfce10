/*
 * Turns a ride offer into a card view in two steps. buildCardFromRide copies an offer draft into
 * JSON, and buildCard reads that JSON back key by key. buildCard parses numbers with OfferParser
 * and puts placeholder text in place of any missing, null or unparsable value instead of failing.
 * formatDollars is the shared money formatter for those lookups. The compact flag shows the
 * capture time in the header instead of the score, and adds pickup and destination points and the
 * full capture date below the route.
 */
package app.ride;

import ui.LayoutFactory;
import ui.ViewFactory;
import app.offers.OfferParser;
import app.offers.TripLocations;
import app.offers.OfferDraft;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds the card view for a ride offer held as JSON: a coloured header with the
// recommendation, a grid of six metrics, the decision reasons and the route.
public abstract class RideCardBuilder {
    public static Context appContext;

    public static Boolean cachedFlag;

    /**
     * Compact mode puts the reasons after the pickup and destination points; full mode puts them
     * right after the metrics.
     */
    public static LinearLayout buildCard(Context context, JSONObject saved, boolean compact) {
        String label = saved.optString("recommendation");
        String score = "";
        // score stays empty if rideScore is null or missing or any parse throws, and the metric
        // then shows "Unavailable".
        try {
            if (!saved.isNull("rideScore")) {
                new ArrayList<>();
                BigDecimal scoreValue = OfferParser.parseDecimal(saved.optString("rideScore"));
                if (saved.isNull("acceptThreshold") || saved.isNull("borderlineThreshold")) {
                    // Without both thresholds the score is cut to three decimals toward zero and
                    // its trailing zeros dropped: 7.4567 shows "7.456", 7.5000 shows "7.5", and
                    // 0.0004 becomes 0.000, which the zero branch prints as "0".
                    BigDecimal truncated = scoreValue.setScale(3, RoundingMode.DOWN);
                    score = (truncated.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : truncated.stripTrailingZeros())
                            .toPlainString();
                } else {
                    BigDecimal accept = OfferParser.parseDecimal(saved.optString("acceptThreshold"));
                    BigDecimal warn = OfferParser.parseDecimal(saved.optString("borderlineThreshold"));
                    String display = OfferParser.formatMoney(scoreValue);
                    BigDecimal displayScore = OfferParser.parseDecimal(display);
                    // When rounding lifts the score onto a threshold, show the truncated value instead.
                    boolean checkAccept = scoreValue.compareTo(accept) < 0 && displayScore.compareTo(accept) >= 0;
                    boolean checkWarn = scoreValue.compareTo(warn) < 0 && displayScore.compareTo(warn) >= 0;
                    // For example, with accept at 8 and a raw score of 7.996, a display that
                    // parses to 8 or more is replaced by "7.996", the raw value cut to three
                    // decimals.
                    score = (checkAccept || checkWarn) ? scoreValue.setScale(3, RoundingMode.DOWN).toPlainString() : display;
                }
            }
        } catch (RuntimeException ignored) {
        }

        LinearLayout card = LayoutFactory.createColumn(context);
        card.setId(2131230905);
        card.setBackground(LayoutFactory.roundedBackground(context, -520, 24));
        // Clipping to the rounded background keeps children, such as the coloured header, inside
        // the card's rounded corners.
        card.setClipToOutline(true);
        // The description reads label, dash, score; with no score it ends in the dash.
        card.setContentDescription(label + " \u2014 " + score);

        LinearLayout header = LayoutFactory.createRow(context);
        header.setPadding(LayoutFactory.dp(context, 14), LayoutFactory.dp(context, 12), LayoutFactory.dp(context, 14), LayoutFactory.dp(context, 12));
        GradientDrawable headerBackground = LayoutFactory.roundedBackground(context, ViewFactory.labelColor(label), 0);
        float radius = LayoutFactory.dp(context, 24);
        // The radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded.
        headerBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        header.setBackground(headerBackground);
        card.addView(header);

        TextView labelView = ViewFactory.createTextView(context, label, 21, Color.WHITE, true);
        labelView.setId(2131230824);
        labelView.setMaxLines(2);
        header.addView(labelView, LayoutFactory.defaultParams());

        // A missing timestamp reads as 0, so compact mode would show the epoch's time in local
        // time.
        String timeText = compact ? DateFormat.getTimeFormat(context).format(new Date(saved.optLong("timestamp")))
                : "RideScore " + score;
        TextView timeView = ViewFactory.createTextView(context, timeText, 12, Color.WHITE, true);
        timeView.setPadding(LayoutFactory.dp(context, 8), 0, 0, 0);
        header.addView(timeView);

        LinearLayout body = LayoutFactory.createColumn(context);
        body.setPadding(LayoutFactory.dp(context, 16), LayoutFactory.dp(context, 16), LayoutFactory.dp(context, 16), LayoutFactory.dp(context, 16));
        card.addView(body);

        // Money values fall back to "Unavailable" through formatDollars when they are null,
        // missing or unparsable.
        String fare = formatDollars("fare", saved);
        String grossHourly = saved.isNull("grossHourly") ? "Unavailable" : formatDollars("grossHourly", saved) + "/hr";
        String dollarsPerMile = formatDollars("dollarsPerMile", saved);
        String miles = "Not shown";
        try {
            // Miles round half-up to one decimal, so 12.35 shows "12.4 mi"; a parse failure keeps
            // "Not shown".
            miles = OfferParser.parseDecimal(saved.optString("totalMiles")).setScale(1, RoundingMode.HALF_UP).toPlainString() + " mi";
        } catch (RuntimeException ignored) {
        }
        // Minutes are shown as stored, with no parsing or rounding.
        String minutes = saved.isNull("totalMinutes") ? "Not shown" : saved.optString("totalMinutes") + " min";
        String scoreDisplay = score.isEmpty() ? "Unavailable" : score;

        LinearLayout metrics = LayoutFactory.createColumn(context);
        metrics.setId(2131230908);
        // titles, values and ids are parallel arrays read at row * 3 + column, so they must keep
        // the same order and six entries; row 1, column 0 is index 3, the RideScore cell.
        String[] titles = {"$/MILE", "EST. GROSS/HR", "OFFER FARE", "RIDESCORE", "TOTAL TIME", "TOTAL MILES"};
        String[] values = {dollarsPerMile, grossHourly, fare, scoreDisplay, minutes, miles};
        int[] ids = {2131230892, 2131230849, 2131230837, 2131230917, 2131230985, 2131230984};
        for (int row = 0; row < 2; row++) {
            LinearLayout metricRow = LayoutFactory.createRow(context);
            if (row == 1) {
                metricRow.setId(2131230910);
            }
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                LinearLayout cell = LayoutFactory.createColumn(context);
                // Only the first two columns get 8dp of right padding as a gap; the last column
                // sits flush.
                cell.setPadding(0, 0, LayoutFactory.dp(context, column == 2 ? 0 : 8), 0);
                TextView titleView = ViewFactory.createTextView(context, titles[index], 10, -9933987, true);
                titleView.setSingleLine(true);
                titleView.setHorizontallyScrolling(false);
                // Titles shrink from 10sp to as little as 8sp, in 1sp steps, to stay
                // on one line.
                titleView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
                // The fixed heights of 16dp and 36dp give auto-sizing a bounded box to fit the
                // text into.
                cell.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutFactory.dp(context, 16)));
                TextView valueView = ViewFactory.createTextView(context, values[index], index == 0 ? 26 : 24, -13354966, true);
                valueView.setId(ids[index]);
                valueView.setSingleLine(true);
                valueView.setHorizontallyScrolling(false);
                // Values shrink from their starting size down to 12sp; the first cell, $/mile,
                // starts at 26sp and the rest start at 24sp.
                valueView.setAutoSizeTextTypeUniformWithConfiguration(12, index == 0 ? 26 : 24, 1, TypedValue.COMPLEX_UNIT_SP);
                cell.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutFactory.dp(context, 36)));
                metricRow.addView(cell, LayoutFactory.defaultParams());
            }
            metrics.addView(metricRow);
            // The spacer goes only between the two rows, not after the second.
            if (row == 0) {
                LayoutFactory.addSpacer(metrics, 14);
            }
        }
        body.addView(metrics);

        JSONArray reasonArray = saved.optJSONArray("decisionReasons");
        // In full mode the reasons sit directly under the metrics, joined by a middle dot; an
        // empty or absent array adds nothing.
        if (!compact && reasonArray != null && reasonArray.length() > 0) {
            LayoutFactory.addSpacer(body, 8);
            StringBuilder reasons = new StringBuilder();
            for (int i = 0; i < reasonArray.length(); i++) {
                if (i > 0) {
                    reasons.append(" \u00b7 ");
                }
                reasons.append(reasonArray.optString(i));
            }
            body.addView(ViewFactory.createTextView(context, reasons.toString(), 12, -7579648, true));
        }

        LayoutFactory.addSpacer(body, 12);
        ViewFactory.addDivider(body);
        LayoutFactory.addSpacer(body, 10);
        // isNull is true for both a missing key and JSON null, so either one gives the
        // placeholder.
        String origin = saved.isNull("originCity") ? "Origin not shown" : saved.optString("originCity");
        String destination = saved.isNull("destinationCity") ? "Destination not shown" : saved.optString("destinationCity");
        body.addView(ViewFactory.createTextView(context, origin + " \u2192 " + destination, 14, -13354966, true));

        if (compact) {
            LayoutFactory.addSpacer(body, 12);
            // Each pair is a heading and the JSON key holding its text.
            String[][] locations = {{"PICKUP", "pickupPoint"}, {"DESTINATION", "destinationPoint"}};
            for (String[] location : locations) {
                body.addView(ViewFactory.createTextView(context, location[0], 11, -9933987, true));
                LayoutFactory.addSpacer(body, 4);
                String text = saved.isNull(location[1]) ? "Not shown" : saved.optString(location[1]);
                body.addView(ViewFactory.createTextView(context, text, 14, -13354966, false));
                LayoutFactory.addSpacer(body, 12);
            }

            if (reasonArray != null && reasonArray.length() > 0) {
                StringBuilder reasons = new StringBuilder();
                for (int i = 0; i < reasonArray.length(); i++) {
                    if (i > 0) {
                        reasons.append(" \u00b7 ");
                    }
                    reasons.append(reasonArray.optString(i));
                }
                body.addView(ViewFactory.createTextView(context, reasons.toString(), 12, -7579648, true));
            }

            // This uses java.text's default date-time format, unlike the header's Android
            // time-only format, so the full capture date is shown.
            String capturedAt = java.text.DateFormat.getDateTimeInstance()
                    .format(new Date(saved.optLong("timestamp")));
            body.addView(ViewFactory.createTextView(context, capturedAt, 12, -9933987, false));
        }

        return card;
    }

    // Puts the offer's values into the JSON form read by buildCard and builds the card from it.
    public static LinearLayout buildCardFromRide(Context context, OfferDraft ride) {
        try {
            // JSONObject.put with a null value removes the key, so null draft fields end up
            // missing and buildCard shows its placeholders for them.
            JSONObject saved = new JSONObject()
                    .put("recommendation", ride.recommendation)
                    .put("fare", ride.delivery == null ? ride.trip.pay : ride.delivery.pay)
                    .put("grossHourly", ride.grossHourly)
                    .put("dollarsPerMile", ride.dollarsPerMile)
                    .put("totalMiles", ride.totalMiles)
                    .put("totalMinutes", ride.totalMinutes)
                    .put("rideScore", ride.score)
                    .put("acceptThreshold", ride.acceptScore)
                    .put("borderlineThreshold", ride.borderlineScore)
                    .put("decisionReasons", new JSONArray(ride.warnings));
            // Fare and route both come from the delivery when there is one, otherwise from the
            // trip.
            TripLocations route = ride.delivery == null ? ride.trip.source : ride.delivery.tip;
            saved.put("originCity", route.pickupAddress)
                    .put("destinationCity", route.dropoffAddress);
            // Cards built from a draft always use the full, non-compact layout.
            return buildCard(context, saved, false);
        } catch (JSONException error) {
            // put throws JSONException for values JSON can't hold, such as a non-finite number;
            // the exception is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns "$" plus OfferParser's formatted amount, or "Unavailable" when the key is null or
     * missing or when parsing or formatting throws.
     */
    public static String formatDollars(String key, JSONObject saved) {
        String value = "Unavailable";
        try {
            if (!saved.isNull(key)) {
                value = "$" + OfferParser.formatMoney(OfferParser.parseDecimal(saved.optString(key)));
            }
        } catch (RuntimeException ignored) {
        }
        return value;
    }
}
