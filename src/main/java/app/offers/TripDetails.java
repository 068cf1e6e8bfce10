package app.offers;

import java.math.BigDecimal;

public final class TripDetails {
    public BigDecimal pay;
    public BigDecimal hourly;
    public BigDecimal distance;
    public String rideType;
    public String offerType;
    public int duration;
    public int stops;
    public BigDecimal riderRating;
    public TripLocations source;

    /**
     * Colon-joined key of pay, hourly, stops, distance and duration. Places, rating and source are
     * not included.
     */
    public final String describe() {
        return pay + ":" + hourly + ":" + stops + ":" + distance + ":" + duration;
    }
}
