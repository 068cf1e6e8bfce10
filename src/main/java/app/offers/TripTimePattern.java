package app.offers;

import java.util.regex.Pattern;

/**
 * Only the 1–3 digit minutes are captured. The miles part also accepts I, l, |, O and o besides
 * digits, dots and commas.
 */
public abstract class TripTimePattern {
    /** Matches text such as "12 mins (3.4 mi)" and captures the minutes. */
    public static final Pattern minutesPattern = Pattern.compile("(?i)^\\s*(\\d{1,3})\\s*mins?\\s*\\(\\s*[0-9.,Il|Oo]+\\s*mi\\s*\\)\\s*$");
}
