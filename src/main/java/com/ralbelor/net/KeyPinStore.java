/*
 * The constructor reads the asset certificate, stores it under the alias "ca" in an empty key
 * store, and initialises a default-algorithm TrustManagerFactory from that store. It then
 * initialises the TLS context with those trust managers. getInstance creates the one instance
 * under a lock on first use and returns it afterwards, and getContext exposes the context so
 * callers can build their sockets from it.
 */
package com.ralbelor.net;

import com.ralbelor.ClickApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.CertificateException;

/**
 * Lazily created singleton holding a TLS context that trusts only crt/ralbelor.crt from the
 * assets.
 */
public class KeyPinStore {

    private static KeyPinStore instance;
    /**
     * The field initialiser can throw NoSuchAlgorithmException, hence the constructor's throws
     * clause.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    private KeyPinStore() throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException, java.security.cert.CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;

        final InputStream caInput = new BufferedInputStream(ClickApplication
                .getInstance().getAssets().open("crt/ralbelor.crt"));

        try {
            ca = cf.generateCertificate(caInput);
            // Prints the subject DN of the loaded certificate; the cast holds because the factory
            // is X.509.
            System.out.println("ca="
                    + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates the empty store before the single entry is added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    public static synchronized KeyPinStore getInstance()
            throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException, java.security.cert.CertificateException {
        // If the constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new KeyPinStore();
        }
        return instance;
    }

    /**
     * Every caller receives the same shared SSLContext.
     */
    public SSLContext getContext() {
        return sslContext;
    }
}
