package app.offers;

import java.math.BigDecimal;

public final class ScoringStrategy {
    public int revision;
    public String strategyName;
    public String strategyId;
    public String rulesJson;
    public BigDecimal acceptScore;
    public BigDecimal borderlineScore;
    public BigDecimal minFare;
    public BigDecimal minHourly;
    public BigDecimal minPerMile;
    public BigDecimal minRating;
    public int hourlyMode;
    public int mileageMode;
    public int ratingMode;

    /**
     * Defaults are accept 1.00, borderline 0.95, no minimum fare, $25 an hour and $1 a mile.
     * The minimum rider rating is 4.7; the hourly rule warns (mode 2), the other two are off (mode 1).
     */
    public ScoringStrategy() {
        this.strategyName = "Default strategy";
        this.strategyId = "";
        this.rulesJson = "";
        this.acceptScore = OfferParser.parseDecimal("1.00");
        this.borderlineScore = OfferParser.parseDecimal("0.95");
        this.minFare = OfferParser.parseDecimal("0");
        this.minHourly = OfferParser.parseDecimal("25");
        this.minPerMile = OfferParser.parseDecimal("1");
        this.minRating = OfferParser.parseDecimal("4.7");
        this.hourlyMode = 2;
        this.mileageMode = 1;
        this.ratingMode = 1;
    }
}
