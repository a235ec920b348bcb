package com.ralbelor.helper;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricAuthHelper {
    private static final String TAG = "BiometricAuthHelper";

    /**
     * Alias of the secret key in the Android Keystore.
     */
    private static final String KEY_NAME = "BiometricAuth";

    /**
     * Returns true only on API 23+ when a strong biometric is enrolled and usable.
     */
    public static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Generates an AES secret key in the Android Keystore. Every use of the key
     * must be authorized by the user authenticating.
     **/
    public static void generateSecretKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                // Require the user to authenticate to authorize every use
                // of the key
                .setUserAuthenticationRequired(true);

        // Keep the key valid when new biometrics are enrolled (API 24+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(false);
        }

        KeyGenParameterSpec keyGenParameterSpec = builder.build();

        KeyGenerator keyGenerator = KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        // Generating again under the same alias replaces the existing key, and data encrypted with
        // the old key can no longer be decrypted.
        keyGenerator.generateKey();
    }

    /**
     * Returns the key created by generateSecretKey. It is null if no key exists under the alias
     * yet. Every use needs user authentication.
     */
    public static SecretKey getSecretKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null);
        // No password is passed because Android Keystore entries are protected by the system, not
        // by a per-key password.
        return (SecretKey) keyStore.getKey(KEY_NAME, null);
    }

    /**
     * Creates an uninitialized AES/CBC/PKCS7 {@link Cipher} for the key from {@link #generateSecretKey()}.
     */
    public static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The transformation must match the block mode and padding the key was restricted to, or
        // Cipher.init rejects the key.
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }
}
