/*
 * Handles button clicks for three kinds of target. Kind 0 validates the auth form on an
 * AuthActivity and starts an AuthRequestTask, kind 1 dismisses an AlertDialog, and any other kind
 * dismisses an OverlayNotifier. The target is cast on each click, so it must match the kind.
 */
package app.offers;

import android.app.AlertDialog;
import android.view.View;

import com.lornerel.AuthActivity;

    public final class AuthSubmitListener implements View.OnClickListener {
        public final int kind;
        public final Object target;

        public AuthSubmitListener(int kind, Object target) {
            this.kind = kind; this.target = target;
        }
        @Override
        public final void onClick(View view) {
            switch (kind) {
                case 0:
                    submit(view);
                    break;
                case 1:
                    dismissDialog(view);
                    break;
                default:
                    dismissOverlay(view);
                    break;
            }
        }

        private void dismissOverlay(View v) {
            OverlayNotifier overlay = (OverlayNotifier) target;
            overlay.dismiss();
        }
        private void submit(View v) {
            AuthActivity activity = (AuthActivity) target;
            // The trimmed email is stored on the activity before validation, so even an invalid
            // value stays stored, and the request task later reads this same field.
            activity.email = activity.emailField.getText().toString().trim();
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(activity.email).matches()) {
                activity.statusText.setText("Enter a valid email address."); return;
            }
            String action = activity.mode;
            // Screens without a password field submit an empty password.
            String password = activity.passwordField == null ? "" : activity.passwordField.getText().toString();
            // Only signup and newpassword enforce the length and confirmation rules. For example,
            // 'abcd1234' typed twice passes, while 'abc1234' fails at 7 characters.
            if ((action.equals("signup") || action.equals("newpassword")) &&
                    (password.length() < 8 || !password.equals(activity.confirmField.getText().toString()))) {
                activity.statusText.setText("Use at least 8 characters and matching passwords."); return;
            }
            activity.startAuth(new AuthRequestTask(activity, action, password));
        }
        private void dismissDialog(View v) {
            ((AlertDialog) target).dismiss();
        }
    }
