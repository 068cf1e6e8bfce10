/*
 * Holds two unrelated groups of static helpers. One starts an auth flow: it stores an encrypted
 * pending-flow record that expires after one hour, returns a code-challenge request body, and
 * builds the matching endpoint path. The other finds or starts a named idle thread in a named
 * thread group and caches that thread's context class loader. That lookup keeps the thread and the
 * loader in two static fields across calls, under the class lock of its synchronized method.
 */
package app.loader;

import app.offers.AccountSession;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoaderUtil {
    /**
     * Set once a non-null loader has been read; while it stays null, each call to
     * getDynamiteClassLoader reads the thread again.
     */
    public static ClassLoader cachedClassLoader;
    /**
     * The found or started thread, kept so later calls skip the thread-group search.
     */
    public static Thread loaderThread;

    /**
     * The secret verifier is kept only in the encrypted file, and only its SHA-256 hash goes into
     * the returned body, so getting the verifier back needs that file and the same key.
     */
    public static JSONObject createAuthFlow(Context context, String type, String email) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        String verifier = Base64.encodeToString(randomBytes, 11);
        // The flow record expires one hour (3,600,000 ms) after it is created.
        JSONObject flow = new JSONObject()
                .put("type", type).put("email", email)
                .put("verifier", verifier)
                .put("expires", System.currentTimeMillis() + 3600000L);

        // AtomicFile replaces the old file only on finishWrite, so a failure mid-write leaves the
        // previous flow intact; the no-backup directory keeps the file out of device backups.
        AtomicFile flowFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "auth-flow.enc"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher draws a fresh IV at init, and that IV must be saved for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, AccountSession.getOrCreateKey());
        FileOutputStream out = flowFile.startWrite();
        try {
            // The IV is written ahead of the ciphertext so a reader can take it from the start of
            // the file.
            out.write(cipher.getIV());
            out.write(cipher.doFinal(flow.toString().getBytes(StandardCharsets.UTF_8)));
            flowFile.finishWrite(out);
        } catch (Exception error) {
            // On any failure the partial write is dropped and the old file kept, then the same
            // error is rethrown.
            flowFile.failWrite(out);
            throw error;
        }

        byte[] challengeHash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return new JSONObject().put("email", email).put("code_challenge_method", "s256")
                .put("code_challenge", Base64.encodeToString(challengeHash, 11));
    }

    /**
     * For type "otp" the result starts "/auth/v1/otp?redirect_to=", and the redirect's ':' and '/'
     * appear as %3A and %2F so they stay inside the query value; the type itself is inserted
     * unencoded.
     */
    public static String buildAuthPath(String type) {
        return "/auth/v1/" + type + "?redirect_to=" + Uri.encode("lornerel://auth/callback");
    }

    /**
     * Synchronized on the class, so concurrent callers share one search and one cached loader.
     * Returns null when no thread can be found or started, or when its loader can't be read.
     */
    public static synchronized ClassLoader getDynamiteClassLoader() {
        if (cachedClassLoader == null) {
            // Find or create the "GmsDynamite" thread in the "dynamiteLoader" group under the
            // main thread's group and take its context class loader.
            Thread instance = loaderThread;
            if (instance == null) {
                // The search starts from the main thread's group; without one the result is null.
                ThreadGroup root = Looper.getMainLooper().getThread().getThreadGroup();
                if (root == null) {
                    instance = null;
                } else {
                    Thread newThread = null;
                    synchronized (Void.class) {
                        try {
                            ThreadGroup loaderGroup;
                            String groupName = "dynamiteLoader";
                            int activeGroupCount = root.activeGroupCount();
                            ThreadGroup[] groups = new ThreadGroup[activeGroupCount];
                            // enumerate also descends into nested groups, and the array holds at
                            // most the count read just before.
                            root.enumerate(groups);
                            int i = 0;
                            while (true) {
                                if (i >= activeGroupCount) {
                                    loaderGroup = null;
                                    break;
                                } else if (groupName.equals(groups[i].getName())) {
                                    loaderGroup = groups[i];
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (loaderGroup == null) {
                                loaderGroup = new ThreadGroup(root, groupName);
                            }
                            int activeCount = loaderGroup.activeCount();
                            Thread[] threads = new Thread[activeCount];
                            loaderGroup.enumerate(threads);
                            Thread thread = null;
                            int j = 0;
                            while (true) {
                                if (j >= activeCount) {
                                    break;
                                } else if ("GmsDynamite".equals(threads[j].getName())) {
                                    thread = threads[j];
                                    break;
                                } else {
                                    j++;
                                }
                            }
                            // A new idle thread starts with no context class loader, so reading it
                            // right away gives null and nothing is cached yet.
                            if (thread == null) {
                                newThread = new IdleThread(loaderGroup, "GmsDynamite");
                                newThread.setContextClassLoader(null);
                                newThread.start();
                            } else {
                                newThread = thread;
                            }
                        } catch (SecurityException e) {
                            // Without permission to walk the thread tree, log and go on.
                            Log.w("DynamiteLoaderV2CL",
                                    "Failed to enumerate thread/threadgroup " + e.getMessage());
                        }
                    }
                    // If the search threw before a thread was picked, newThread is still null,
                    // loaderThread stays null, and the next call searches again.
                    instance = newThread;
                    loaderThread = instance;
                }
            }

            ClassLoader loader = null;
            if (instance != null) {
                // Read the class loader from the thread.
                synchronized (instance) {
                    try {
                        loader = loaderThread.getContextClassLoader();
                    } catch (SecurityException error) {
                        Log.w("DynamiteLoaderV2CL", "Failed to get thread context classloader " + error.getMessage());
                    }
                }
            }
            cachedClassLoader = loader;
        }
        return cachedClassLoader;
    }
}
