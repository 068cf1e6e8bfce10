package app.offers;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class OfferDraft {
    public TripDetails trip;
    public DeliveryDetails delivery;
    public BigDecimal totalPay;
    public BigDecimal totalMiles;
    public BigDecimal score;
    public BigDecimal rate;
    public BigDecimal hourly;
    public String label;
    public BigDecimal tip;
    public BigDecimal fee;
    public BigDecimal bonus;
    public String title;
    public final ArrayList warnings;
    public int status;
    public String subtitle;
    public String source;

    /**
     * Text fields and warnings start empty rather than null, so the card can concatenate them and
     * call isEmpty. Numbers and trip/delivery start null.
     */
    public OfferDraft() {
        this.title = "";
        this.subtitle = "";
        this.source = "";
        this.warnings = new ArrayList();
    }
}
