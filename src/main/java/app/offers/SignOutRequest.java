/*
 * Asks the server to log out a session using its access token. ActionClickListener runs it on a
 * background thread after local sign-out. Any exception is swallowed, so a network failure has no
 * effect on the local sign-out already done.
 */
package app.offers;

import com.lornerel.MainActivity;

import network.MessageFormatter;

import org.json.JSONObject;

public final class SignOutRequest implements Runnable {

    public final int mode;
    public final JSONObject session;

    public SignOutRequest(JSONObject session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        boolean foreground = MainActivity.inForeground;
        switch (this.mode) {
            case 0:
                try {
                    // optString yields an empty token when the session holds none; the request is
                    // still sent.
                    MessageFormatter.request("POST", "/auth/v1/logout?scope=local",
                                    session.optString("access_token"), null);
                } catch (Exception ignored) {
                }
                break;
            default:
                try {
                    MessageFormatter.request("POST", "/auth/v1/logout?scope=local",
                                    session.optString("access_token"), null);
                } catch (Exception ignored) {
                }
                break;

        }
    }
}
