/*
 * Answers true for each profile whose id differs from the held strategy's id, and false for that
 * strategy itself or any copy sharing its id.
 */
package app.offers;

    public final class OtherStrategyPredicate implements java.util.function.Predicate {
        public final MarketProfile strategy;

        public OtherStrategyPredicate(MarketProfile strategy) {
            this.strategy = strategy;
        }
        @Override
        public final boolean test(Object profile) {
            // The raw Predicate takes any Object, so a non-MarketProfile argument throws
            // ClassCastException here, as does a null profileId on the tested profile.
            return !((MarketProfile) profile).profileId.equals(strategy.profileId);
        }
    }
