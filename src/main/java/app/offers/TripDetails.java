package app.offers;

import java.math.BigDecimal;

public final class TripDetails {
    public BigDecimal pay;
    public BigDecimal hourly;
    public BigDecimal distance;
    public String pickup;
    public String dropoff;
    public int duration;
    public int stops;
    public BigDecimal tip;
    public TripLocations source;

    /**
     * Colon-joined key of pay, hourly, stops, distance and duration. Places, tip and source are
     * not included.
     */
    public final String describe() {
        return pay + ":" + hourly + ":" + stops + ":" + distance + ":" + duration;
    }
}
