package app.offers;

import java.math.BigDecimal;

public final class ScoringStrategy {
    public int priority;
    public String strategyName;
    public String notes;
    public String label;
    public BigDecimal baseRate;
    public BigDecimal discountRate;
    public BigDecimal minFare;
    public BigDecimal maxMiles;
    public BigDecimal multiplier;
    public BigDecimal targetScore;
    public int roundingScale;
    public int minStops;
    public int maxStops;

    /**
     * Defaults are base rate 1.00, discount 0.95, no minimum fare, 25 max miles and multiplier 1.
     * Target is 4.7, with two decimal places and exactly one stop.
     */
    public ScoringStrategy() {
        this.strategyName = "Default strategy";
        this.notes = "";
        this.label = "";
        this.baseRate = OfferParser.parseDecimal("1.00");
        this.discountRate = OfferParser.parseDecimal("0.95");
        this.minFare = OfferParser.parseDecimal("0");
        this.maxMiles = OfferParser.parseDecimal("25");
        this.multiplier = OfferParser.parseDecimal("1");
        this.targetScore = OfferParser.parseDecimal("4.7");
        this.roundingScale = 2;
        this.minStops = 1;
        this.maxStops = 1;
    }
}
