/*
 * Holds the pickup and drop-off text cut from an offer, together with values derived from it.
 * extractAddressText builds each text from raw lines, and computeFields must then run to fill the
 * ellipsis flags and the city of each side.
 */
package app.offers;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Pickup and drop-off text read from an offer, with the cities and truncation
 * flags derived from it.
 */
public final class TripLocations
{
    /**
     * Matches a whole line that is a button word, optionally followed by digits and colons or by
     * all-caps words, such as "Accept 0:12" or "Decline NOW".
     */
    public static final Pattern ADDRESS_ACTION_PATTERN = Pattern.compile(
        "(?i)^(?:accept|match|decline|close)(?:\\s+[0-9:]+|\\s+(?-i:[A-Z]{2,}(?:\\s+[A-Z]{2,})*))?$");
    public String pickupText;
    public String dropoffText;
    public boolean pickupHasEllipsis;
    public boolean dropoffHasEllipsis;
    public String pickupAddress;
    public String dropoffAddress;
    public boolean pickupTextMatches;
    public boolean dropoffTextMatches;
    public boolean pickupAddressMatches;
    public boolean dropoffAddressMatches;

    public static String extractCity(String addr)
    {
        // For "12 Main St, Springfield, IL 62704", the ZIP part is skipped and "Springfield" is
        // returned.
        if (addr == null || !addr.contains(",")) return null;
        String[] tokens = addr.split(",");
        int cityIdx = tokens.length - 1;
        // Skip trailing empty, ZIP and state parts
        while (cityIdx > 0) {
            String tok = tokens[cityIdx].trim();
            if (tok.isEmpty()) { cityIdx--; }
            else if (tok.matches("(?i)(?:[A-Z]{2}\\s*)?\\d[\\d .\u2026-]*")) { cityIdx--; }
            else if (tok.matches("[A-Z]{2}")) { cityIdx--; }
            else break;
        }
        // The first comma part is never returned, so a city needs at least one part before it.
        if (cityIdx < 1) return null;
        String city = tokens[cityIdx].trim()
            .replaceAll("(?i)\\s+[A-Z]{2}\\s+\\d{5}(?:-\\d{4})?$", "")
            .replaceAll("\\s+\\d{5}(?:-\\d{4})?$", "").trim();
        // A truncated or non-alphabetic part, or one ending in a street word, gives null instead
        // of a city.
        if (hasEllipsis(city) || !city.matches("[A-Za-z][A-Za-z .'\u2019\\-]*"))
            return null;
        if (city.matches("(?i).*\\b(?:rd|road|dr|drive|st|street|ct|court|"
                + "ln|lane|pkwy|highway|hwy|blvd|ave|avenue)\\.?"))
            return null;
        return city;
    }

    public static String extractAddressText(String block)
    {
        ArrayList<String> lines = new ArrayList<>();
        for (String raw : block.split("\\R")) {
            String line = raw.trim().replaceAll("\\s+", " ");
            // Stop at the action buttons, a clock time or the long-trip notice
            if (ADDRESS_ACTION_PATTERN.matcher(line).matches()
                    || line.matches(".*\\b[0-9OoIl]{1,2}:[0-9OoIl]{2}\\s*$")) break;
            if (Pattern.compile("(?i)\\blong\\s*trip\\b").matcher(line).find()) break;
            // Only lines with three letters in a row are kept, and a line made up only of a bare
            // label is dropped. The kept lines are joined with spaces, and null is returned when
            // none remain.
            if (!line.isEmpty() && !line.matches("[\\d\\W_]+")
                    && !line.matches("(?i)(?:verified|exclusive|trip radar|county route|uber)")
                    && line.matches(".*[A-Za-z]{3}.*")) lines.add(line);
        }
        return lines.isEmpty() ? null : String.join(" ", lines);
    }

    public static boolean sameText(String first, String second)
    {
        // A null on either side always counts as different. Otherwise whitespace runs are
        // collapsed and case is ignored.
        if (first == null || second == null) return false;
        return first.replaceAll("\\s+", " ")
            .equalsIgnoreCase(second.replaceAll("\\s+", " "));
    }

    public static boolean hasEllipsis(String text)
    {
        return text != null && (text.contains("\u2026") || text.contains("..."));
    }

    public final void computeFields()
    {
        // Derived from whatever text is set at the time of the call, so it must be called again
        // after either text changes.
        pickupHasEllipsis = hasEllipsis(pickupText);
        dropoffHasEllipsis = hasEllipsis(dropoffText);
        pickupAddress = extractCity(pickupText);
        dropoffAddress = extractCity(dropoffText);
    }

}
