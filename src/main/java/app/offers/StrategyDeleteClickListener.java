/*
 * Deletes a saved strategy profile when its confirmation dialog button is clicked, then redraws
 * the strategy list. Which button was pressed is ignored.
 */
package app.offers;

import android.content.DialogInterface;

import com.lornerel.MainActivity;

    public final class StrategyDeleteClickListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final MarketProfile strategy;

        public StrategyDeleteClickListener(MainActivity activity, MarketProfile strategy) {
            this.activity = activity;
            this.strategy = strategy;
        }
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            MarketProfile strategy = this.strategy;
            MainActivity activity = this.activity;
            try {
                // The profile is removed by profileId, not by list position.
                ProfileStore.deleteProfile(activity, strategy.profileId);
                activity.showStrategies();
            } catch (RuntimeException exception) {
                // On failure the list is not redrawn and the error is shown instead.
                activity.showError(exception);
            }
        }
    }
