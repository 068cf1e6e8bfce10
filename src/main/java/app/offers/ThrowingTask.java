/*
 * Defines a task whose run may throw the checked I/O, keystore, cipher and JSON exceptions. An
 * implementation such as AuthRequestTask then needs no try blocks, and the runner can catch every
 * failure in one place.
 */
package app.offers;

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

import org.json.JSONException;

    public interface ThrowingTask {
        void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
                BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
    }
