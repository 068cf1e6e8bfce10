/*
 * Turns normalized OCR text into ride or delivery offers and scores them against a policy.
 * parseOffer returns a RecordBuffer whose code is 1 with a TripDetails for an in-range ride, 3
 * with a DeliveryDetails for a plausible delivery, and 2, 3 or 4 with no offer otherwise.
 * scoreOffer takes totals from a parsed offer plus a ScoringStrategy and fills an OfferDraft's
 * rates, recommendation and warnings through addReason. The remaining helpers parse and format
 * decimals, durations and keys.
 */
package app.offers;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods that normalize OCR text and turn offer-oriented language into
 * structured values used elsewhere in this app.
 */
public abstract class OfferParser {
/**
 * DECIMAL128 keeps 34 significant digits, so the divisions in scoreOffer end instead of throwing on
 * repeating results such as 1/3.
 */
public static final MathContext MATH_CONTEXT = MathContext.DECIMAL128;
/**
 * Matches a line that holds only accept or match, optionally followed by a countdown such as
 * "Accept 0:15". It also matches the words exclusive or trip radar anywhere in the text.
 */
public static final Pattern ACCEPT_OR_MATCH_PATTERN = Pattern.compile("(?im)^\\s*(?:accept|match)(?:\\s+\\d{1,2}:\\d{2})?\\s*$|\\bexclusive\\b|trip\\s*radar");
/**
 * Group 1 is either an amount with two decimals such as "$12.50" or "$12,50", or whole dollars
 * such as "$12" only at line end. The final lookahead rejects longer numbers such as "$1234".
 */
public static final Pattern PRICE_PATTERN = Pattern.compile("\\$\\s*(\\d{1,3}[.,]\\d{2}|\\d{1,3}(?=[ \\t]*\\r?$))(?![\\d.,])", Pattern.MULTILINE);
/**
 * Matches "25 min (3.4 mi)" or "1 hr 5 min (40 mi)". Groups 1 and 2 hold hours and minutes, group
 * 3 holds minutes when no hours are given, and group 4 holds the miles. The lookbehind keeps a
 * match from starting inside a word or number.
 */
public static final Pattern DURATION_PATTERN = Pattern.compile("(?<![\\p{L}\\d.-])(?:(\\d{1,2})\\s*(?:hours?|hrs?|h)\\s*(?:(\\d{1,3})\\s*mins?)?|(\\d{1,3})\\s*mins?)\\s*\\(\\s*(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*mi\\s*\\)", Pattern.CASE_INSENSITIVE);
/**
 * Matches "8.50 incl. tips" with the amount in group 1.
 */
public static final Pattern INCLUDED_TIPS_PATTERN = Pattern.compile("(?<![\\d.,])(\\d{1,3}[.,]\\d{2})(?!\\d)\\s*incl\\.?\\s*tips\\b", Pattern.CASE_INSENSITIVE);
/**
 * Matches "2 stops (5.1 mi) · 25 min": group 1 is the miles and group 2 is the number before mins,
 * with at most 12 non-digit characters between them.
 */
public static final Pattern STOPS_PATTERN = Pattern.compile("\\bstops?\\s*\\(\\s*(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*mi\\s*\\)[^\\d]{0,12}(\\d{1,3})\\s*mins?", Pattern.CASE_INSENSITIVE);
/**
 * An hours word, or a single digit or an I, l or | directly before h.
 */
public static final Pattern HOURS_PATTERN = Pattern.compile("(?i)(?:hours?|hrs?|(?<![\\p{L}\\d])[0-9Il|]\\s*h(?=\\s|[0-9Il|]|$))");
/**
 * The same hours token as HOURS_PATTERN, but only at the end of the searched text.
 */
public static final Pattern HOURS_END_PATTERN = Pattern.compile("(?i)(?:hours?|hrs?|(?<![\\p{L}\\d])[0-9Il|]\\s*h(?=\\s|[0-9Il|]|$))\\s*$");

/**
 * Validates the policy thresholds and offer totals, then fills in the offer's scores, verdict and warnings.
 */
public static void scoreOffer(OfferDraft offer, BigDecimal fare, BigDecimal miles, BigDecimal minutes, BigDecimal riderRating, ScoringStrategy policy) {
    // Each check below throws before the offer is changed, so a rejected call leaves the draft
    // untouched.
    if (policy.minFare.signum() < 0) {
        throw new IllegalArgumentException("Minimum fare must be nonnegative");
    }
    // acceptScore must be at least borderlineScore, or the ACCEPT/BORDERLINE bands below would overlap.
    if (policy.borderlineScore.signum() < 0 || policy.acceptScore.compareTo(policy.borderlineScore) < 0) {
        throw new IllegalArgumentException("Threshold order");
    }
    // Zero is rejected as well, so the divisions by units, minutes and miles below never divide by
    // zero.
    if (fare.signum() <= 0 || miles.signum() <= 0 || minutes.signum() <= 0) {
        throw new IllegalArgumentException("Positive offer totals required");
    }
    offer.strategyId = policy.strategyId;
    offer.strategyName = policy.strategyName;
    offer.revision = policy.revision;
    offer.rulesJson = policy.rulesJson;
    offer.totalMiles = miles;
    offer.totalMinutes = minutes;
    offer.acceptScore = policy.acceptScore;
    offer.borderlineScore = policy.borderlineScore;
    // Without a trip the minimum fare is zero, and a fare that passed the check above can never
    // fall below it.
    offer.minFare = offer.trip == null ? BigDecimal.ZERO : policy.minFare;
    // Ten minutes weigh the same as one mile. For example, fare 12, miles 4 and minutes 20 give
    // units 6, score 2, grossHourly 36 and dollarsPerMile 3.
    BigDecimal units = miles.add(minutes.divide(BigDecimal.TEN, MATH_CONTEXT));
    offer.score = fare.divide(units, MATH_CONTEXT);
    offer.grossHourly = fare.multiply(parseDecimal("60")).divide(minutes, MATH_CONTEXT);
    offer.dollarsPerMile = fare.divide(miles, MATH_CONTEXT);
    offer.recommendation = offer.score.compareTo(policy.acceptScore) >= 0 ? "ACCEPT"
            : offer.score.compareTo(policy.borderlineScore) >= 0 ? "BORDERLINE" : "REJECT";
    // Severity 3 also forces the recommendation to REJECT.
    addReason(offer, fare.compareTo(offer.minFare) < 0, 3, "Below minimum fare ($" + formatMoney(offer.minFare) + ")");
    // Each mode is passed on as the severity, so the policy decides whether a breach is ignored
    // (1), warned about, or forces REJECT (3).
    addReason(offer, offer.grossHourly.compareTo(policy.minHourly) < 0, policy.hourlyMode, "Below hourly minimum");
    addReason(offer, offer.dollarsPerMile.compareTo(policy.minPerMile) < 0, policy.mileageMode, "Below mileage minimum");
    // A null rating skips the rating check.
    addReason(offer, riderRating != null && riderRating.compareTo(policy.minRating) < 0, policy.ratingMode, "Below rider rating minimum");
}

public static BigDecimal parseDecimal(String value) {
    // Accepts a decimal comma, so "12,50" becomes 12.50. Text that is not a number makes the
    // BigDecimal constructor throw.
    return new BigDecimal(value.replace(',', '.'));
}

public static String formatMoney(BigDecimal value) {
    // Rounds half up to cents, so 2.345 becomes "2.35".
    return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
}

public static String formatScore(OfferDraft offer) {
    String rounded = formatMoney(offer.score);
    var shown = parseDecimal(rounded);
    // Shows three truncated decimals when rounding to cents would make the score look as if it
    // reached a threshold it misses. For example, a score of 1.996 against acceptScore 2.00 gives
    // "1.996" instead of "2.00".
    return (offer.score.compareTo(offer.acceptScore) < 0 && shown.compareTo(offer.acceptScore) >= 0)
            || (offer.score.compareTo(offer.borderlineScore) < 0 && shown.compareTo(offer.borderlineScore) >= 0)
            ? offer.score.setScale(3, RoundingMode.DOWN).toPlainString() : rounded;
}

public static int parseDurationMinutes(Matcher duration) {
    // Takes a DURATION_PATTERN match, so "25 min" gives 25 from group 3 and "1 hr 5 min" gives 65.
    if (duration.group(1) == null) {
        return Integer.parseInt(duration.group(3));
    }
    int minutes = Integer.parseInt(duration.group(1)) * 60;
    return minutes + (duration.group(2) == null ? 0 : Integer.parseInt(duration.group(2)));
}

public static int parseLongTripMinutes(String text) {
    // "Long trip (45+ min)" gives 45. If no such notice is found, the result is 0.
    Matcher rule = Pattern.compile("(?i)\\blong\\s*trip\\s*\\(?\\s*(\\d{1,3})\\s*\\+\\s*mins?\\b").matcher(text);
    return rule.find() ? Integer.parseInt(rule.group(1)) : 0;
}

public static boolean precededByHours(int index, String text) {
    // Looks back at most 32 characters, clamped at the start of the text.
    String before = text.substring(Math.max(0, index - 32), index);
    return HOURS_END_PATTERN.matcher(before).find();
}

/**
 * Converts raw OCR text into a structured ride or delivery offer.
 */
public static RecordBuffer parseOffer(String inputText) {
    // Replaces non-breaking spaces and curly apostrophes so the plain-character patterns below can
    // match.
    String text = inputText.replace('\u00a0', ' ').replace('\u2019', '\'');
    // Delivery text is recognized by a delivery word, or by a customer drop-off line together with
    // a stop count.
    if (Pattern.compile("\\b(delivery|deliveries|uber\\s*eats)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()
            || (Pattern.compile("customer\\s*drop\\s*off", Pattern.CASE_INSENSITIVE).matcher(text).find()
            && Pattern.compile("\\bstops?\\b", Pattern.CASE_INSENSITIVE).matcher(text).find())) {
        // A fare with included tips is preferred to a plain price. reset rewinds the tips matcher
        // so the find below returns its first match again.
        Matcher fareMatcher = INCLUDED_TIPS_PATTERN.matcher(text);
        if (!fareMatcher.find()) {
            fareMatcher = PRICE_PATTERN.matcher(text);
        } else {
            fareMatcher.reset();
        }
        Matcher stopMatcher = STOPS_PATTERN.matcher(text);
        if (fareMatcher.find() && stopMatcher.find()) {
            DeliveryDetails delivery = new DeliveryDetails();
            delivery.tip = new TripLocations();
            delivery.pay = parseDecimal(fareMatcher.group(1));
            delivery.miles = parseDecimal(stopMatcher.group(1));
            delivery.stops = Integer.parseInt(stopMatcher.group(2));
            int afterStops = stopMatcher.end();
            TripLocations addresses = new TripLocations();
            // The pickup text lies between the stops match and the customer drop-off line, and the
            // drop-off text comes after that line. Without the marker, all the remaining text
            // becomes pickup.
            String afterFacts = text.substring(afterStops);
            Matcher dropoffMarker = Pattern.compile("(?im)^.*customer\\s*drop\\s*off.*$").matcher(afterFacts);
            if (dropoffMarker.find()) {
                addresses.pickupText = TripLocations.extractAddressText(afterFacts.substring(0, dropoffMarker.start()));
                addresses.dropoffText = TripLocations.extractAddressText(afterFacts.substring(dropoffMarker.end()));
            } else {
                addresses.pickupText = TripLocations.extractAddressText(afterFacts);
            }
            addresses.computeFields();
            delivery.tip = addresses;
            // A second fare match makes the delivery implausible, as does any value outside the
            // caps below.
            boolean plausible = !fareMatcher.find()
                    && delivery.pay.signum() > 0
                    && delivery.pay.compareTo(parseDecimal("500")) <= 0
                    && delivery.miles.signum() > 0
                    && delivery.miles.compareTo(parseDecimal("500")) <= 0
                    && delivery.stops > 0
                    && delivery.stops <= 600;
            return new RecordBuffer(plausible ? 3 : 2, null, plausible ? delivery : null);
        }
        // Delivery text whose facts could not all be read gives 2 when a stop count or a price
        // with stops is present, and 3 otherwise.
        return new RecordBuffer(STOPS_PATTERN.matcher(text).find()
                || (PRICE_PATTERN.matcher(text).find() && Pattern.compile("\\bstops?\\b", Pattern.CASE_INSENSITIVE).matcher(text).find())
                ? 2 : 3, null, null);
    }
    // Text with no accept, match, exclusive or trip radar marker gives 4.
    if (!ACCEPT_OR_MATCH_PATTERN.matcher(text).find()) {
        return new RecordBuffer(4, null, null);
    }
    Matcher product = Pattern.compile("\\bUber\\s*(XL|X|Comfort|Black|Green|Pet)(?:\\s*(Priority))?\\b", Pattern.CASE_INSENSITIVE).matcher(text);
    if (!product.find()) {
        // Without a product name, the result is 2 only if a price, a duration and an accept or
        // match word are all present, and 4 otherwise.
        boolean missingTripDetails = !PRICE_PATTERN.matcher(text).find()
                || !DURATION_PATTERN.matcher(text).find()
                || !Pattern.compile("\\b(accept|match)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find();
        return new RecordBuffer(missingTripDetails ? 4 : 2, null, null);
    }
    // A second product name after the first gives 2.
    if (Pattern.compile("\\bUber\\s*(XL|X|Comfort|Black|Green|Pet)(?:\\s*(Priority))?\\b", Pattern.CASE_INSENSITIVE).matcher(text.substring(product.end())).find()) {
        return new RecordBuffer(2, null, null);
    }
    TripDetails offer = new TripDetails();
    offer.source = new TripLocations();
    // The product word is upper-cased and appended without a space, so "comfort" becomes the
    // prefix followed by "COMFORT".
    offer.rideType = "Uber" + product.group(1).toUpperCase(Locale.US);
    if (product.group(2) != null) {
        offer.rideType += " Priority";
    }
    offer.offerType = Pattern.compile("trip\\s*radar|\\bmatch\\b", Pattern.CASE_INSENSITIVE).matcher(text).find() ? "Trip Radar" : "Exclusive";
    Matcher priceMatcher = PRICE_PATTERN.matcher(text);
    ArrayList<BigDecimal> prices = new ArrayList<>();
    while (priceMatcher.find()) {
        // A whole-dollar price counts only when its line holds nothing but the amount, such as
        // "$15".
        if (!priceMatcher.group(1).matches(".*[.,].*")) {
            int start = text.lastIndexOf('\n', priceMatcher.start()) + 1;
            int end = text.indexOf('\n', priceMatcher.end());
            if (end < 0) {
                end = text.length();
            }
            if (!text.substring(start, end).trim().matches("\\$\\s*\\d{1,3}")) {
                continue;
            }
        }
        // Prices on an "included for priority pickup" line, or directly followed by that phrase,
        // are left out of the fare list.
        Matcher note = Pattern.compile("(?im)^[^\\r\\n]*included[ \\t]+for[ \\t]+priority[ \\t]+pickup\\b[^\\r\\n]*$").matcher(text);
        boolean earningsFigure = false;
        while (note.find()) {
            if (priceMatcher.start() >= note.start() && priceMatcher.end() <= note.end()) {
                earningsFigure = true;
                break;
            }
        }
        String followingText = text.substring(priceMatcher.end());
        if (!earningsFigure && !Pattern.compile("^\\s*included\\s+for\\s+priority\\s+pickup\\b", Pattern.CASE_INSENSITIVE).matcher(followingText).find()) {
            prices.add(parseDecimal(priceMatcher.group(1)));
        }
    }
    // A dash before a number and a time unit, such as "-5 min", gives 2.
    if (Pattern.compile("-\\s*\\d+\\s*(?:mins?|hours?|hrs?|h)\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
        return new RecordBuffer(2, null, null);
    }
    Matcher durationMatcher = DURATION_PATTERN.matcher(text);
    ArrayList<int[]> durationRanges = new ArrayList<>();
    ArrayList<BigDecimal> distances = new ArrayList<>();
    ArrayList<Integer> durations = new ArrayList<>();
    while (durationMatcher.find()) {
        // A minutes-only match that follows an hours token within 32 characters means the hours
        // were not joined to it, so the text gives 2.
        if (durationMatcher.group(1) == null && precededByHours(durationMatcher.start(), text)) {
            return new RecordBuffer(2, null, null);
        }
        durationRanges.add(new int[] {durationMatcher.start(), durationMatcher.end()});
        // A match with hours and 60 or more minutes, such as "1 h 75 min", yields -1 and gives 2.
        // Otherwise hours times 60 plus minutes is used.
        int duration = durationMatcher.group(1) == null
                ? Integer.parseInt(durationMatcher.group(3))
                : (durationMatcher.group(2) == null ? 0 : Integer.parseInt(durationMatcher.group(2))) >= 60
                ? -1 : Integer.parseInt(durationMatcher.group(1)) * 60 + (durationMatcher.group(2) == null ? 0 : Integer.parseInt(durationMatcher.group(2)));
        if (duration < 0) {
            return new RecordBuffer(2, null, null);
        }
        durations.add(duration);
        distances.add(parseDecimal(durationMatcher.group(4)));
    }
    // Exactly one fare and exactly two duration matches are required, and any other count gives 2.
    if (prices.size() != 1 || distances.size() != 2) {
        return new RecordBuffer(2, null, null);
    }
    offer.pay = prices.get(0);
    // The first duration match fills stops and hourly, and the second fills duration and distance.
    offer.stops = durations.get(0);
    offer.duration = durations.get(1);
    offer.hourly = distances.get(0);
    offer.distance = distances.get(1);
    int afterStops = durationRanges.get(0)[1];
    int beforeDistance = durationRanges.get(1)[0];
    int afterDistance = durationRanges.get(1)[1];
    TripLocations addresses = new TripLocations();
    // Pickup text lies between the two duration matches, and drop-off text lies after the second.
    addresses.pickupText = TripLocations.extractAddressText(text.substring(afterStops, beforeDistance));
    addresses.dropoffText = TripLocations.extractAddressText(text.substring(afterDistance));
    addresses.computeFields();
    offer.source = addresses;
    // A trip shorter than a "long trip" minimum gives 2. For example, a 45+ notice with duration
    // 30 fails.
    if (offer.duration < parseLongTripMinutes(text)) {
        return new RecordBuffer(2, null, null);
    }
    // The rating is searched only between the product name and the first duration. A starred form
    // such as "★ 4.92" or "4.92★" is tried first.
    Matcher starredRating = Pattern.compile("(?:[*\u2605\u2b50][ \\t]*([1-5][.,]\\d{1,2})(?!\\d)|(?<![\\d.$])([1-5][.,]\\d{1,2})[ \\t]*[*\u2605\u2b50])").matcher(text.substring(product.start(), durationRanges.get(0)[0]));
    if (starredRating.find()) {
        offer.riderRating = parseDecimal(starredRating.group(1) != null ? starredRating.group(1) : starredRating.group(2));
    } else {
        // Otherwise a line holding only a rating with two decimals, optionally followed by badges
        // such as Verified, is used. The check below drops values above 5 such as 5.40.
        Matcher standaloneRating = Pattern.compile("(?m)^[ \\t]*(?:[A-Z\u2605\u2b50*][ \\t]+)?([1-5][.,]\\d{2})(?:[ \\t]+(?:(?:[A-Z0-9.\u00b7\u2022&][ \\t]+)?(?:Verified|VIP|Rarely[ \\t]+cancels)|[\u2605\u2b50*]))*[ \\t]*$", Pattern.CASE_INSENSITIVE).matcher(text.substring(product.start(), durationRanges.get(0)[0]));
        if (standaloneRating.find()) {
            BigDecimal rating = parseDecimal(standaloneRating.group(1));
            if (rating.compareTo(parseDecimal("5")) <= 0) {
                offer.riderRating = rating;
            }
        }
    }
    // Values outside these caps still give 2, with no offer attached.
    boolean inRange = offer.pay.signum() > 0
            && offer.pay.compareTo(parseDecimal("500")) <= 0
            && offer.duration >= 1
            && offer.duration <= 600
            && offer.stops <= 180
            && offer.hourly.compareTo(parseDecimal("150")) <= 0
            && offer.distance.compareTo(parseDecimal("500")) <= 0
            && offer.distance.signum() > 0;
    return new RecordBuffer(inRange ? 1 : 2, inRange ? offer : null, null);
}

public static String offerKey(TripDetails offer) {
    // Joins describe(), the ride type and the offer type with colons.
    return offer.describe() + ":" + offer.rideType + ":" + offer.offerType;
}

public static void addReason(OfferDraft offer, boolean matched, int severity, String reason) {
    // Severity 1 never produces a warning, and warnings are added in the order the checks run.
    if (matched && severity != 1) {
        offer.warnings.add(reason);
        if (severity == 3) {
            offer.recommendation = "REJECT";
        }
    }
}

}
