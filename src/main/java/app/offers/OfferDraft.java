/*
 * Mutable result of scoring one offer. It holds trip or delivery details, the derived totals,
 * rates, score and recommendation, the thresholds and strategy identity that were used, and the
 * warnings. Strings and the warnings list start empty, so display code can join them without null
 * checks.
 */
package app.offers;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class OfferDraft {
    public TripDetails trip;
    public DeliveryDetails delivery;
    public BigDecimal totalMiles;
    public BigDecimal totalMinutes;
    public BigDecimal score;
    public BigDecimal grossHourly;
    public BigDecimal dollarsPerMile;
    public String recommendation;
    public BigDecimal acceptScore;
    public BigDecimal borderlineScore;
    public BigDecimal minFare;
    public String strategyId;
    public final ArrayList warnings;
    public int revision;
    public String strategyName;
    public String rulesJson;

    public OfferDraft() {
        this.strategyId = "";
        this.strategyName = "";
        this.rulesJson = "";
        this.warnings = new ArrayList();
    }
}
