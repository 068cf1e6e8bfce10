package app.offers;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import network.MessageFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session, kept encrypted in the no-backup directory and cached in memory. State is
 * guarded by the class lock; AccountSwitcher clears it under the same lock.
 */
public abstract class AccountSession {
    public static JSONObject cachedSession;
    public static boolean sessionLoaded;
    private static final String KEY_ALIAS = "account_session";
    // Refreshes take their own lock, so UI calls to hasSession never wait on the network.
    private static final Object refreshLock = new Object();

    public static boolean hasSession(Context context) {
        return readSession(context) != null;
    }

    /** Loads the file once; a missing or undecryptable file means no session. */
    public static synchronized JSONObject readSession(Context context) {
        if (!sessionLoaded) {
            sessionLoaded = true;
            try {
                byte[] data = sessionFile(context).readFully();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, data, 0, 12));
                cachedSession = new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                cachedSession = null;
            }
        }
        return cachedSession;
    }

    public static String getUserId(Context context) {
        JSONObject session = readSession(context);
        JSONObject user = session == null ? null : session.optJSONObject("user");
        return user == null ? "" : user.optString("id");
    }

    /** Same layout as auth-flow.enc: 12-byte IV, then the ciphertext with its 128-bit tag. */
    public static synchronized void writeSession(Context context, JSONObject session) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // expires_at is in epoch seconds, as the token reply gives it; only a relative lifetime
        // is turned into one.
        if (!session.has("expires_at"))
            session.put("expires_at", System.currentTimeMillis() / 1000 + session.optLong("expires_in"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] sealed = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile file = sessionFile(context);
        FileOutputStream out = file.startWrite();
        try {
            out.write(cipher.getIV());
            out.write(sealed);
            file.finishWrite(out);
        } catch (IOException error) {
            file.failWrite(out);
            throw error;
        }
        cachedSession = session;
        sessionLoaded = true;
    }

    public static AtomicFile sessionFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "session.enc"));
    }

    /** One key for the life of the install: a link opened after a restart must still decrypt its flow. */
    public static synchronized SecretKey getOrCreateKey() throws KeyStoreException, CertificateException,
            IOException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    /**
     * Returns a token valid for at least another minute, refreshing it when needed. A 400 or 401
     * from the refresh propagates as CaptureException so the caller can ask to sign in again.
     */
    public static String getAccessToken(Context context, String userId) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (refreshLock) {
            JSONObject session = readSession(context);
            if (session == null || !userId.equals(getUserId(context))) throw new IOException("Account changed");
            if (session.optLong("expires_at") - 60 > System.currentTimeMillis() / 1000)
                return session.getString("access_token");
            String refreshToken = session.getString("refresh_token");
            JSONObject fresh = new JSONObject(MessageFormatter.request("POST",
                    "/auth/v1/token?grant_type=refresh_token", null,
                    new JSONObject().put("refresh_token", refreshToken)));
            if (!userId.equals(fresh.getJSONObject("user").getString("id"))) throw new IOException("Account changed");
            if (!fresh.has("refresh_token")) fresh.put("refresh_token", refreshToken);
            synchronized (AccountSession.class) {
                // A sign-out during the request must not bring the old session back.
                if (!userId.equals(getUserId(context))) throw new IOException("Account changed");
                writeSession(context, fresh);
            }
            return fresh.getString("access_token");
        }
    }
}
