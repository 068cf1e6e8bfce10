/*
 * Pads the auth screen's container so its content clears the system bars. The sides get 24dp. The
 * top gets the top system inset plus 20dp, and the bottom gets the bottom inset plus 24dp.
 */
package app.offers;

import android.view.View;
import android.view.WindowInsets;

import com.lornerel.AuthActivity;

import ui.LayoutFactory;

    public final class AuthInsetsListener implements View.OnApplyWindowInsetsListener {
        public final AuthActivity activity;

        public AuthInsetsListener(AuthActivity activity) {
            this.activity = activity;
        }
        @Override
        public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            AuthActivity activity = this.activity;
            activity.container.setPadding(
                    LayoutFactory.dp(activity, 24f),
                    insets.getSystemWindowInsetTop() + LayoutFactory.dp(activity, 20f),
                    LayoutFactory.dp(activity, 24f),
                    insets.getSystemWindowInsetBottom() + LayoutFactory.dp(activity, 24f));
            // The same insets object is returned, so the insets are passed on as received.
            return insets;
        }
    }
