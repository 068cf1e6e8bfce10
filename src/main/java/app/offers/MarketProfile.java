package app.offers;

// One saved strategy as ProfileStore hands it out: a fresh copy that a caller changes and stores back with updateProfile.
public final class MarketProfile {
    public String profileId;
    public String profileName;
    public ScoringStrategy passengerRules;
    public ScoringStrategy deliveryRules;
}
