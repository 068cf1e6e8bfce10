/*
 * Applies the result of an auth request to the auth screen by mode number. It either rebuilds a
 * named screen, opens the main activity, or re-enables the primary button with a status message.
 */
package app.offers;

import com.lornerel.AuthActivity;

    public final class AuthStateRunnable implements Runnable {
        public final int mode;
        public final AuthActivity activity;

        public AuthStateRunnable(AuthActivity activity, int mode) {
            this.mode = mode; this.activity = activity;
        }
        @Override
        public final void run() {
            // Mode map: 0 newpassword, 1 main activity, 2 verify, 3 message only, 4 and 5 signin
            // with a message, 6 signup, 7 recover; any other value falls back to signin.
            switch (mode) {
                case 0:
                    activity.buildScreen("newpassword");
                    break;
                case 1:
                    activity.openMainActivity();
                    break;
                case 2:
                    activity.buildScreen("verify");
                    break;
                case 3:
                    // Mode 3 leaves the current screen in place and only re-enables the button and
                    // sets the message.
                    activity.primaryButton.setEnabled(true);
                    activity.statusText.setText("If an account exists, a confirmation link was sent. Open it on this phone.");
                    break;
                case 4:
                    activity.buildScreen("signin");
                    activity.statusText.setText("If an account exists, a reset link was sent. Open it on this phone to choose a new password.");
                    break;
                case 5:
                    activity.buildScreen("signin");
                    activity.statusText.setTextColor(0xff087b43);
                    activity.statusText.setText("Password updated. Sign in with your new password.");
                    break;
                case 6:
                    activity.buildScreen("signup");
                    break;
                case 7:
                    activity.buildScreen("recover");
                    break;
                default:
                    activity.buildScreen("signin");
                    break;
            }
        }
    }
