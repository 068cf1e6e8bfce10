/*
 * Holds a delivery offer's pay, miles, stop count and locations, and builds a colon-joined key
 * from the first three.
 */
package app.offers;

import java.math.BigDecimal;

public final class DeliveryDetails {
    public BigDecimal pay;
    public BigDecimal miles;
    public int stops;
    public TripLocations tip;

    public final String describe() {
        return "delivery:" + pay + ":" + miles + ":" + stops;
    }
}
