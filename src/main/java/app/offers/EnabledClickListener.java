/*
 * Runs an action on click only while the auth screen's primary button is enabled, so the action is
 * skipped whenever that button has been disabled.
 */
package app.offers;

import android.view.View;

import com.lornerel.AuthActivity;

    public final class EnabledClickListener implements View.OnClickListener {
        public final int mode;
        public final AuthActivity activity;
        public final Runnable action;

        public EnabledClickListener(AuthActivity activity, Runnable action, int mode) {
            this.mode = mode;
            this.activity = activity;
            this.action = action;
        }
        @Override
        public final void onClick(View view) {
            // Both modes perform the same check; the mode only selects which private method runs
            // it.
            switch (mode) {
                case 0:
                    runIfEnabled();
                    break;
                default:
                    runIfButtonEnabled();
                    break;
            }
        }

        private void runIfButtonEnabled() {
            if (activity.primaryButton.isEnabled()) action.run();
        }

        private void runIfEnabled() {
            if (activity.primaryButton.isEnabled()) action.run();
        }
    }
