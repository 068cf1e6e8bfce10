/*
 * Holds the app's help content as fixed strings: titled sections for a help screen, and per-metric
 * explanations looked up by key. Several sections take their body from getMetricHelp while the
 * class initializes, so the section list and the per-metric texts share one wording for those
 * metrics. Every figure in these texts is literal and computed from nothing, so examples must be
 * kept consistent with the scoring rules by hand.
 */
package app.offers;

/** Plain-language help sections and per-metric explanations. */
public abstract class HelpTexts {
    /**
     * Each row is a title and then its body, read by index. Bodies filled by getMetricHelp are
     * built during static initialization, so any key used here must be one the switch handles. An
     * unknown key would throw from the default branch and make the class fail to initialize. The
     * keys accept and borderline are not used in this array.
     */
    public static final String[][] helpSections = {
        {"Your drive. Your choice.", "FareCompass helps you compare offers using pay, distance and time. You choose the rules. You decide which trips to take."},
        {"Pickup and trip totals", "Pickup is the journey to the passenger. The passenger trip is the journey from pickup to the destination. Both count.\n\nExample: 2 miles and 10 minutes to pickup, then 8 miles and 20 minutes with the passenger, means 10 total miles and 30 total minutes."},
        {"RideScore: pay for distance and time",
                "RideScore compares the offered fare with a target that accounts for both driving distance and time. Pickup and passenger-trip miles and minutes both count.\n\n"
                        + "Our starting target asks for $1 per mile plus $0.10 per minute. More miles use your vehicle; more minutes use your time. The time allowance asks for more pay when a trip takes longer. It does not add money to the offer.\n\n"
                        + "Example: 10 total miles and 30 total minutes give a $13 target ($10 + $3). A $13 offer scores 1.00; a $15.60 offer scores 1.20, or 20% above that target.\n\n"
                        + "Formula: fare ÷ (total miles + total minutes ÷ 10).\n\n"
                        + "The ten-cent time allowance is a starting assumption, not a measured cost or a proven best rate. RideScore is not profit or hourly pay. Your minimum hourly setting is a separate check and does not change this formula."},
        {"Why count time too?", "Two $15 offers may both cover 10 miles. If one takes 20 minutes, its target is $12 and its score is 1.25. If the other takes 50 minutes, its target is $15 and its score is 1.00. The slower trip asks for more time, so it gets a lower score for the same fare and miles."},
        {"Dollars per mile", getMetricHelp("mileage")},
        {"Estimated gross hourly rate", getMetricHelp("hourly")},
        {"Your hourly minimum is separate",
                "At a $25/hour minimum, 30 total minutes require at least $12.50 in fare. That does not replace the ten-cent time allowance in RideScore.\n\n"
                        + "For 10 miles and 30 minutes, RideScore's target is $13. With Accept at 1.00 and the $25/hour safeguard set to Reject, an offer must pay at least $13 to meet both checks. We compare the two requirements separately; we do not add them together."},
        {"Green, amber and red",
                "With Accept at 1.00 and Borderline at 0.95:\n\n"
                        + "ACCEPT: score of 1.00 or above.\nBORDERLINE: score of 0.95 up to, but below, 1.00.\n"
                        + "REJECT: score below 0.95, or a failed Reject safeguard.\n\n"
                        + "These thresholds are yours to change. Calculations use the full score, even when the displayed number is rounded. ACCEPT means the offer meets your rules, not guaranteed profit."},
        {"Minimum fare", getMetricHelp("minimumFare")},
        {"Rider rating", getMetricHelp("rating")},
        {"Off, Warn and Reject", "Hourly, dollars-per-mile and rider-rating safeguards have three modes. Off ignores the rule. Warn shows a warning without forcing rejection. Reject overrides RideScore when the offer falls below your minimum. Minimum fare always rejects offers below its amount unless set to 0."},
        {"Your saved strategies",
                "Each strategy keeps its own rules. New accounts start with Default strategy. Create uses the app's starting rules; Duplicate copies an existing strategy. Creating or duplicating selects the new strategy.\n\n"
                        + "Names such as Washington, D.C. are labels you choose. They do not detect your location or switch strategies automatically. Stop monitoring before editing. Tap a value and close its editor to save a valid change automatically. Tap the information symbol beside a rule for help."},
        {"Understanding your history",
                "History and the latest recommendation show fare, RideScore, dollars per mile, estimated gross hourly rate, total miles and total time. History keeps the recommendation and rules used at that moment. Later rule changes do not rewrite those results."},
        {"Automatic reading", "Start monitoring and grant Android screen-sharing and overlay permissions, then open the supported driver app. Readable offers are analyzed automatically. An offer that reappears can receive another recommendation; history duplicate handling is separate.\n\nIncomplete or protected screens and some layouts may prevent reading. Delivery monitoring is not included in the current passenger plan."},
        {"Improving the model over time", "The $1-per-mile and ten-cent-per-minute weights are starting assumptions. We can compare alternatives using offers, trips actually accepted and waiting time. Actual earnings across comparable shifts are needed before claiming better results. Offer history alone cannot show what you would have earned from trips you declined."}
    };

    /**
     * Matches the key exactly and case-sensitively; a null key throws NullPointerException from
     * the string switch, and an unmatched key reaches the default branch.
     */
    public static String getMetricHelp(String metric) {
        return switch (metric) {
            // The first paragraphs repeat the RideScore section's body as a separate literal, so a
            // wording change must be made in both places. The worked figures hold under the stated
            // formula: 10 miles and 30 minutes give 10 + 30 ÷ 10 = 13, and 15.60 ÷ 13 = 1.20.
            // Likewise, in the section on counting time, 15 ÷ (10 + 2) = 1.25 and 15 ÷ (10 + 5) =
            // 1.00.
            case "accept" -> "RideScore compares the offered fare with a target that accounts for both driving distance and time. Pickup and passenger-trip miles and minutes both count.\n\n"
                    + "Our starting target asks for $1 per mile plus $0.10 per minute. More miles use your vehicle; more minutes use your time. The time allowance asks for more pay when a trip takes longer. It does not add money to the offer.\n\n"
                    + "Example: 10 total miles and 30 total minutes give a $13 target ($10 + $3). A $13 offer scores 1.00; a $15.60 offer scores 1.20, or 20% above that target.\n\n"
                    + "Formula: fare ÷ (total miles + total minutes ÷ 10).\n\n"
                    + "The ten-cent time allowance is a starting assumption, not a measured cost or a proven best rate. RideScore is not profit or hourly pay. Your minimum hourly setting is a separate check and does not change this formula.\n\n"
                    + "Accept RideScore is the lowest score that qualifies for ACCEPT before safeguards. At 1.00, the fare must meet the model's target. A Reject safeguard can still reject it.";
            // Consistent with the hourly-minimum section: at $25 per hour, 30 minutes need 25 × 30
            // ÷ 60 = $12.50, below the $13 RideScore target for the same trip, so $13 meets both
            // checks.
            case "hourly" -> "The offered fare expressed as an hourly rate, counting travel to pickup and the passenger trip.\n\n"
                    + "Example: $10 for 30 total minutes equals $20/hour. The offer still pays $10, not $20.\n\n"
                    + "Formula: fare × 60 ÷ total minutes.\n\n"
                    + "It excludes expenses, idle time, extra waiting and return travel. This is not guaranteed hourly earnings. Changing this minimum does not change RideScore.\n\n"
                    + "Off ignores this rule. Warn adds a warning. Reject rejects offers below your minimum.";
            case "rating" -> "The lowest rider rating you prefer, on the platform's five-point scale.\n\n"
                    + "Example: with a 4.70 minimum, a readable rating of 4.60 falls below your rule. If the rating cannot be read, it is not treated as a low rating.\n\n"
                    + "Off ignores this rule. Warn adds a warning. Reject rejects offers with a readable rating below your minimum.";
            // Unlike the hourly, mileage and rating texts, this one names no Off, Warn or Reject
            // modes, matching the section stating that minimum fare always rejects unless set to
            // 0.
            case "minimumFare" -> "The smallest offered fare you are willing to consider. Offers below it are rejected even if RideScore is high.\n\n"
                    + "Example: with a $6 minimum, $5.50 is rejected. Exactly $6 stays eligible for the other checks. Set 0 to turn this rule off.";
            // Example under the stated formula: $12 ÷ 10 miles = $1.20 per mile, which is a
            // separate check from the fixed per-mile weight in the RideScore target.
            case "mileage" -> "The offered fare for each mile, including travel to pickup and the passenger trip.\n\n"
                    + "Example: $12 for 10 total miles equals $1.20 per mile.\n\n"
                    + "Formula: fare ÷ total miles. Vehicle expenses have not been deducted. This minimum is separate from the fixed $1-per-mile component in RideScore.\n\n"
                    + "Off ignores this rule. Warn adds a warning. Reject rejects offers below your minimum.";
            // Traced with Accept 1.00 and Borderline 0.95: 0.97 is below 1.00 and at least 0.95,
            // so it is BORDERLINE; 0.94 is below both, so it is REJECT.
            case "borderline" -> "Borderline RideScore is the lowest score that qualifies for BORDERLINE when it is below your Accept threshold.\n\n"
                    + "Example: with Accept at 1.00 and Borderline at 0.95, a score of 0.97 is BORDERLINE; 0.94 is REJECT. A Reject safeguard can override either result.\n\n"
                    + "Your Borderline threshold cannot be higher than your Accept threshold.";
            // Throwing instead of returning empty text makes a mistyped key fail where the help is
            // requested.
            default -> throw new IllegalArgumentException("Unknown metric");
        };
    }

}
