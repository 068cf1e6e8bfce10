package app.offers;

import android.content.DialogInterface;

import com.lornerel.MainActivity;

    /**
     * Deletes the profile by id and reloads the list; a RuntimeException is shown instead. The
     * button index is ignored, so any button bound to this deletes.
     */
    public final class OfferDeleteClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final MarketProfile offer;

        public OfferDeleteClickListener(MainActivity activity, MarketProfile offer) {
            this.activity = activity;
            this.offer = offer;
        }
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            MarketProfile offer = this.offer;
            MainActivity activity = this.activity;
            try {
                ProfileStore.deleteProfile(activity, offer.profileId);
                activity.showStrategies();
            } catch (RuntimeException exception) {
                activity.showError(exception);
            }
        }
    }
