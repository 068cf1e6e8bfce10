/*
 * Dispatches a strategy's popup menu by item title. Rename and Duplicate open a text prompt whose
 * result StrategyNameConsumer applies, and Delete asks for confirmation. Any other title does
 * nothing. RuntimeExceptions go to showError, and true is always returned, so the menu treats
 * every click as handled.
 */
package app.offers;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.lornerel.MainActivity;

public final class StrategyMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final MarketProfile strategy;

    public StrategyMenuListener(MainActivity activity, MarketProfile strategy) {
        this.activity = activity;
        this.strategy = strategy;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        boolean foreground = MainActivity.inForeground;
        activity.getClass();

        try {
            // A String switch compares with equals, so titles must match exactly, including case.
            switch (item.getTitle().toString()) {
                case "Rename": {
                    final MainActivity activity = this.activity;
                    final MarketProfile strategy = this.strategy;
                    activity.showTextInputDialog("Rename strategy", strategy.profileName, new StrategyNameConsumer(activity, strategy, 0));
                    break;
                }
                case "Duplicate": {
                    final MainActivity activity = this.activity;
                    final MarketProfile strategy = this.strategy;
                    // Prefilled with the name plus " copy"; for example, "Airport" becomes
                    // "Airport copy".
                    activity.showTextInputDialog("Duplicate strategy", strategy.profileName + " copy", new StrategyNameConsumer(activity, strategy, 1));
                    break;
                }
                case "Delete": {
                    activity.confirmDeleteStrategy(strategy);
                    break;
                }
            }
        } catch (RuntimeException error) {
            this.activity.showError(error);
        }
        return true;
    }
}
