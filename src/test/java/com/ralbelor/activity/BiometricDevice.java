/*
 * Replaces secure hardware for Robolectric tests. install registers a provider named
 * AndroidKeyStore, whose KeyStore and AES KeyGenerator share the static KEYS map, and it marks
 * biometrics as usable. The Sensor shadow does not answer authenticate straight away; it records
 * the success delivery in pending. touch drives the main looper until something is pending, clears
 * it and runs it. The success result carries the same CryptoObject and is delivered on the
 * executor the app passed in.
 */
package com.ralbelor.activity;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import com.ralbelor.TestServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the device's secure hardware, which Robolectric lacks: an in-memory "AndroidKeyStore"
 * JCA provider (KeyStore, and an AES KeyGenerator taking the app's KeyGenParameterSpec; the keys are plain AES
 * keys, used by the JVM's own ciphers) and a fingerprint sensor that, on {@link #touch()}, passes the prompt's
 * CryptoObject back to the app's callback (Robolectric's ShadowBiometricPrompt drops it).
 */
public final class BiometricDevice {

    /**
     * Maps each alias to its key and is shared by Generator, which writes on generate, and Store,
     * which reads, writes and deletes; generating again under the same alias replaces the earlier
     * key.
     */
    private static final Map<String, Key> KEYS = new HashMap<>();
    /**
     * Success delivery for the latest authenticate call, waiting for touch; a newer call
     * overwrites one that was never touched.
     */
    private static Runnable pending;

    private BiometricDevice() {
    }

    /** Registers the keystore provider and a usable strong biometric. */
    public static void install() {
        // Security.addProvider places the provider at the lowest priority and does nothing if a
        // provider with this name is already registered, so calling install again has no further
        // effect.
        Security.addProvider(new Keystore());
        Context app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    private static final class Keystore extends Provider {
        Keystore() {
            super("AndroidKeyStore", "1.0", "in-memory device keystore stand-in");
            // The type name AndroidKeyStore under KeyStore is what
            // KeyStore.getInstance("AndroidKeyStore") looks up.
            add("KeyStore", "AndroidKeyStore", Store::new);
            add("KeyGenerator", "AES", Generator::new);
        }

        private void add(String type, String algorithm, Supplier<Object> spi) {
            // The class-name argument is only a label, because newInstance is overridden to call
            // the supplier, so the JCA never loads a class by that name.
            putService(new Service(this, type, algorithm, spi.getClass().getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    // Each request gets a fresh SPI instance, but every instance shares KEYS.
                    return spi.get();
                }
            });
        }
    }

    /** The user touches the sensor once the prompt shows: it succeeds with the prompt's crypto object. */
    public static void touch() {
        // Waits until authenticate has run, driving the main looper meanwhile, and fails after
        // waitFor's time limit.
        TestServer.waitFor(() -> pending != null);
        Runnable r = pending;
        // Cleared before running, so the next touch waits for a new prompt instead of replaying
        // this one.
        pending = null;
        r.run();
    }

    /** The framework prompt, as the sensor drives it. */
    @Implements(value = BiometricPrompt.class, minSdk = 30)
    public static class Sensor extends ShadowBiometricPrompt {
        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                BiometricPrompt.AuthenticationCallback callback) {
            // Nothing reaches the app until touch; the cancellation signal is not used. The result
            // is built reflectively around the same crypto object.
            pending = () -> executor.execute(() -> callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class, ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, 2 /* AUTHENTICATION_RESULT_TYPE_BIOMETRIC */))));
        }
    }

    private static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any parameter type other than KeyGenParameterSpec fails this cast.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to store the key under, so initialisation without
            // one is refused.
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Takes the key size in bits from the spec, or 256 when the spec sets none; 256 bits
            // gives a 32-byte key.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Stored under the spec's alias, so a later lookup through this provider's KeyStore
            // returns the same key object.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Only secret keys are kept, so there are never certificates to return.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Stores the key object as given; the password and chain are ignored.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored entry is a key entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Loading reads nothing, because the entries already live in KEYS, so load(null) before
         * use simply succeeds.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
