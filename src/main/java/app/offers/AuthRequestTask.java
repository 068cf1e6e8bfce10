/*
 * Performs one account request for the auth screen and reports the outcome by posting an
 * AuthStateRunnable mode to the main thread; the action string picks the request. Each branch
 * builds a JSON body, sends it through MessageFormatter.request, and only then posts its mode. A
 * thrown exception therefore skips the post and leaves reporting to whoever runs the task. An
 * action that matches no branch sends nothing and posts nothing.
 */
package app.offers;

import com.lornerel.AuthActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.loader.LoaderUtil;

import network.MessageFormatter;

import org.json.JSONException;
import org.json.JSONObject;

    public final class AuthRequestTask implements ThrowingTask {
        public final AuthActivity activity;
        public final String action;
        /**
         * Raw password as typed. It is empty when the screen has no password field, and the verify
         * and recover branches never read it.
         */
        public final String password;

        public AuthRequestTask(AuthActivity activity, String action, String password) {
            this.activity = activity;
            this.action = action;
            this.password = password;
        }
        @Override
        public final void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
                JSONException {
            AuthActivity activity = this.activity;
            if (action.equals("signin")) {
                JSONObject session = new JSONObject(MessageFormatter.request(
                        "POST", "/auth/v1/token?grant_type=password", null,
                        new JSONObject().put("email", activity.email).put("password", password)));
                // Checked after the network round trip: if the screen was destroyed in the
                // meantime, the session is not stored and the IOException ends the task.
                if (activity.isDestroyed()) throw new IOException("Account screen closed");
                AccountSwitcher.switchAccount(activity, session);
                activity.postToMainThread(new AuthStateRunnable(activity, 1));
            } else if (action.equals("signup")) {
                JSONObject result = new JSONObject(MessageFormatter.request(
                        "POST", LoaderUtil.buildAuthPath("signup"), null,
                        LoaderUtil.createAuthFlow(activity, "signup", activity.email).put("password", password)));
                // Signup signs in directly only when the response carries an access_token;
                // otherwise mode 2 switches to the verify screen.
                if (result.has("access_token")) {
                    if (activity.isDestroyed()) throw new IOException("Account screen closed");
                    AccountSwitcher.switchAccount(activity, result);
                    activity.postToMainThread(new AuthStateRunnable(activity, 1));
                } else activity.postToMainThread(new AuthStateRunnable(activity, 2));
            } else if (action.equals("verify")) {
                // Sends the body createAuthFlow builds for signup, with create_user set to false.
                // The response is discarded, and mode 3 follows any call that returns without
                // throwing.
                MessageFormatter.request("POST", LoaderUtil.buildAuthPath("otp"), null,
                        LoaderUtil.createAuthFlow(activity, "signup", activity.email).put("create_user", false));
                activity.postToMainThread(new AuthStateRunnable(activity, 3));
            } else if (action.equals("recover")) {
                MessageFormatter.request("POST", LoaderUtil.buildAuthPath("recover"), null,
                        LoaderUtil.createAuthFlow(activity, "recovery", activity.email));
                activity.postToMainThread(new AuthStateRunnable(activity, 4));
            } else if (action.equals("newpassword")) {
                // authData must hold a session with an access_token; without it the task fails
                // before any request is sent.
                if (activity.authData == null) throw new IllegalStateException("Request a new reset link");
                String token = activity.authData.getString("access_token");
                MessageFormatter.request("PUT", "/auth/v1/user", token, new JSONObject().put("password", password));
                // Cleared after a successful update, so a repeat submission hits the null check
                // above instead of reusing the token.
                activity.authData = null;
                activity.postToMainThread(new AuthStateRunnable(activity, 5));
            }
        }
    }
