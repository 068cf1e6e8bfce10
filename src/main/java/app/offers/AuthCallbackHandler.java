/*
 * Completes a sign-in callback and also serves as a task completion callback. run() validates the
 * callback URI in the AuthActivity's intent and decrypts the pending flow from auth-flow.enc using
 * the AccountSession key. It then exchanges the code and stored verifier for tokens and checks the
 * returned email against the flow's. Recovery flows hand the result to the activity; other flows
 * switch the working account and post a state update to the main thread. onComplete recycles a
 * Bitmap in mode 1 and runs a BackgroundTask otherwise, so target's type must match mode.
 */
package app.offers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AtomicFile;

import com.lornerel.AuthActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import network.MessageFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthCallbackHandler implements ThrowingTask, tasks.CompletionListener {
    public final int mode;
    public final Object target;

    public AuthCallbackHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onComplete(tasks.ExposureCheck exposureCheck) {
        switch (mode) {
            case 1:
                ((Bitmap) target).recycle();
                break;

            default:
                ((BackgroundTask) target).run();
                break;
        }
    }

    @Override
    public void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        int defaultFlags = AuthActivity.DEFAULT_FLAGS;
        AuthActivity activity = (AuthActivity) target;

        Uri data = activity.getIntent().getData();
        // Scheme, host and path must all match exactly; any other link is rejected before the flow
        // file is read.
        if (data == null || !"lornerel".equals(data.getScheme()) || !"auth".equals(data.getHost()) || !"/callback".equals(data.getPath())) {
            throw new IOException("Invalid account callback");
        }
        String code = data.getQueryParameter("code");
        // A missing code or one longer than 2048 characters is refused before any decryption or
        // network call.
        if (code == null || code.length() > 2048) {
            throw new IOException("Invalid account callback");
        }
        // readFully throws if the file is absent, for example after signOut deleted it or a
        // previous callback consumed it.
        byte[] flowData = new AtomicFile(new File(activity.getNoBackupFilesDir(), "auth-flow.enc")).readFully();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The file holds a 12-byte GCM IV followed by ciphertext with a 128-bit tag; a changed
        // file or a different key fails in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, AccountSession.getOrCreateKey(), new GCMParameterSpec(128, Arrays.copyOfRange(flowData, 0, 12)));
        JSONObject flow = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(flowData, 12, flowData.length)), StandardCharsets.UTF_8));
        // optLong gives 0 when expires is missing, so such a flow always counts as expired.
        if (flow.optLong("expires") < System.currentTimeMillis()) {
            throw new IOException("Account link expired");
        }
        // The PKCE exchange needs the verifier kept in the encrypted flow, so the code alone
        // cannot be redeemed.
        JSONObject auth = new JSONObject(MessageFormatter.request("POST", "/auth/v1/token?grant_type=pkce", null, new JSONObject().put("auth_code", code).put("code_verifier", flow.getString("verifier"))));
        // Compared ignoring case; a mismatch stops before the flow file is deleted or any account
        // state changes.
        if (!flow.getString("email").equalsIgnoreCase(auth.getJSONObject("user").getString("email"))) {
            throw new IOException("Account email mismatch");
        }
        auth.put("flow_type", flow.getString("type"));
        // Deleted once the exchange succeeds, so a second callback for this flow fails when
        // reading the file.
        new AtomicFile(new File(activity.getNoBackupFilesDir(), "auth-flow.enc")).delete();
        // Recovery returns without switching accounts; the tokens and email are only stored on the
        // activity.
        if ("recovery".equals(auth.optString("flow_type"))) {
            activity.authData = auth;
            activity.email = auth.getJSONObject("user").getString("email");
            activity.postToMainThread(new AuthStateRunnable(activity, 0));
            return;
        }
        // Checked before switchAccount so no account state changes for a closed screen; the flow
        // file is already gone at this point.
        if (activity.isDestroyed()) {
            throw new IOException("Account screen closed");
        }
        // Throws IllegalStateException if capture is running, so the state update below is not
        // posted.
        AccountSwitcher.switchAccount(activity, auth);
        activity.postToMainThread(new AuthStateRunnable(activity, 1));
    }

}
