package app.offers;

    public final class OfferNotEqualPredicate implements java.util.function.Predicate {
        public final MarketProfile offer;

        public OfferNotEqualPredicate(MarketProfile offer) {
            this.offer = offer;
        }
        @Override
        public final boolean test(Object profile) {
            // Compares by profileId alone; a tested profile with a null profileId throws.
            return !((MarketProfile) profile).profileId.equals(offer.profileId);
        }
    }
