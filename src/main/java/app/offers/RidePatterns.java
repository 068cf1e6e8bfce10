package app.offers;

import java.util.regex.Pattern;

/** Regular expressions for recognizing ride offer screen text. */
public abstract class RidePatterns {
    /** Product names may be combined with a separate Priority label. */
    public static final Pattern productPattern = Pattern.compile(
            "\\bUber\\s*(?:XL|X|Comfort|Black|Green|Pet)(?:\\s*Priority)?\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches the word "exclusive" or "trip radar" anywhere in the text.
     */
    public static final Pattern exclusivePattern = Pattern.compile(
            "\\bexclusive\\b|trip\\s*radar", Pattern.CASE_INSENSITIVE);
    /**
     * The line must be only "Accept" or "Match", optionally followed by a time such as 0:15, so
     * longer text containing "accept" does not match.
     */
    public static final Pattern acceptPattern = Pattern.compile(
            "^\\s*(?:accept|match)(?:\\s+\\d{1,2}:\\d{2})?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "complete trip", "slide to complete trip" or "trip completed", in any letter case.
     */
    public static final Pattern completePattern = Pattern.compile("(?:slide\\s+to\\s+)?complete\\s+trip|trip\\s+completed", Pattern.CASE_INSENSITIVE);
}
