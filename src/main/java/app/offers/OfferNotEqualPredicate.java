package app.offers;

    public final class OfferNotEqualPredicate implements java.util.function.Predicate {
        public final Strategy offer;

        public OfferNotEqualPredicate(Strategy offer) {
            this.offer = offer;
        }
        @Override
        public final boolean test(Object profile) {
            // Compares by profileId alone; a tested profile with a null profileId throws.
            return !((Strategy) profile).profileId.equals(offer.profileId);
        }
    }
