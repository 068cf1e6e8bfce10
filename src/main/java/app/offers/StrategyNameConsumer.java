/*
 * Applies a name typed into a strategy prompt. Mode 0 renames the strategy, and any other mode
 * creates a new profile with that name, passing the strategy's id along. The input arrives as
 * Object and is cast to String, so a non-string value throws ClassCastException.
 */
package app.offers;

import com.lornerel.MainActivity;

import java.util.function.Consumer;

public final class StrategyNameConsumer implements Consumer<Object> {
    public final int mode;
    public final MainActivity activity;
    public final MarketProfile strategy;

    public StrategyNameConsumer(MainActivity activity, MarketProfile strategy, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.strategy = strategy;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object typedName) {
        String newName;
        switch (this.mode) {

            case 0:
                final MainActivity activity = this.activity;
                final MarketProfile strategy = this.strategy;
                newName = (String) typedName;
                boolean foreground = MainActivity.inForeground;

                activity.getClass();

                String profileId = strategy.profileId;
                // Reload, rename and update run under the ProfileStore class lock, so no other
                // block holding that lock can write between the read and the write.
                synchronized (ProfileStore.class) {
                    // Reloaded by id so other fields keep their stored values and only the name is
                    // replaced.
                    MarketProfile profile = ProfileStore.getProfile(activity, profileId);
                    profile.profileName = newName;
                    ProfileStore.updateProfile(activity, profile);
                }
                break;
            default:

                newName = (String) typedName;
                foreground = MainActivity.inForeground;
                this.activity.getClass();
                // The typed name is passed without checks for blank or duplicate names.
                ProfileStore.createProfile(this.activity, newName, this.strategy.profileId);
                break;

        }
    }
}
