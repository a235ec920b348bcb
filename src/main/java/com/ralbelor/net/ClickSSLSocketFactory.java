/*
 * Apache HttpClient socket factory whose TLS sockets are built from a context that trusts the
 * certificates bundled in the assets' crt folder. getInstance loads every file in that folder into
 * a static KeyStore on the first call and caches it, then wraps it in a new factory on each call.
 * The constructor gives the store to a TrustManagerFactory and initialises its own TLS SSLContext
 * with the resulting trust managers. Both createSocket overrides hand socket creation to that
 * context's socket factory instead of the parent's.
 */
package com.ralbelor.net;

import com.ralbelor.ClickApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ClickSSLSocketFactory extends SSLSocketFactory {

    private static KeyStore keyStore;
    /**
     * SSLContext.getInstance can throw NoSuchAlgorithmException, which is why the constructor
     * declares it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public ClickSSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    public static synchronized ClickSSLSocketFactory getInstance()
            throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException,
            UnrecoverableKeyException {

        // The store is built only once; because the method is synchronized, concurrent first calls
        // cannot build it twice. If an asset read throws, keyStore stays null and the next call
        // tries again.
        if (keyStore == null) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");

            final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, which must be done before entries can
            // be added.
            store.load(null, null);

            final String certFileArray[] = ClickApplication.getInstance()
                    .getAssets().list("crt");

            // A null listing leaves the store empty, yet it is still cached.
            if (certFileArray != null) {
                for (int i = 0; i < certFileArray.length; i++) {
                    String certFilePath = "crt/" + certFileArray[i];

                    final InputStream caInput = new BufferedInputStream(
                            ClickApplication.getInstance().getAssets()
                                    .open(certFilePath));
                    Certificate ca;

                    try {
                        ca = cf.generateCertificate(caInput);

                    } finally {
                        caInput.close();
                    }

                    // Aliases follow listing position (ca0, ca1, and so on), so each file gets its
                    // own entry.
                    store.setCertificateEntry("ca" + i, ca);
                }
            }
            keyStore = store;
        }

        // Each call returns a new factory with a new SSLContext over the shared store.
        return new ClickSSLSocketFactory(keyStore);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

}
