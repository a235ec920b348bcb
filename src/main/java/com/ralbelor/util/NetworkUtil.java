/*
 * Answers connectivity questions from the active network and builds Apache and OkHttp clients with
 * a shared default timeout. Each call builds a fresh client. The pinned variants choose their TLS
 * trust by whether assets/crt holds any files. A certificate that fails to load throws
 * IllegalStateException, while a failed asset listing counts as having no certificates.
 */
package com.ralbelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralbelor.ClickApplication;
import com.ralbelor.net.ClickSSLSocketFactory;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Connectivity checks and the HTTP clients. The pinned clients trust only the certificates
 * bundled under assets/crt; when the app bundles none they use the platform's trust store.
 */
public class NetworkUtil {

    /**
     * Seconds; used for the Apache connect and socket timeouts and for OkHttp's connect, read and
     * write timeouts.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    public static boolean hasNetConnectivity(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // No active network, e.g. in airplane mode, gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Any other network type, such as mobile data, gives false even when connected.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; that case is treated like having no active network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static HttpClient httpClient(Context context) {
        return httpClient(context, DEFAULT_TIMEOUT);
    }

    /**
     * Apache client whose https sockets are pinned to the bundled certificates.
     */
    public static HttpClient httpClient(Context context, int timeoutSeconds) {
        SSLSocketFactory sslSocketFactory;
        try {
            // With no files under assets/crt this uses the platform factory, so the client behaves
            // like httpClientWithoutPin.
            sslSocketFactory = hasBundledCertificates(context)
                    ? ClickSSLSocketFactory.getInstance() : SSLSocketFactory.getSocketFactory();
        } catch (Exception e) {
            // A certificate problem surfaces as an unchecked exception instead of a client built
            // with other trust.
            throw new IllegalStateException("The bundled certificates could not be loaded", e);
        }
        return newHttpClient(sslSocketFactory, timeoutSeconds);
    }

    public static HttpClient httpClientWithoutPin(Context context) {
        return httpClientWithoutPin(context, DEFAULT_TIMEOUT);
    }

    /**
     * Apache client that checks https servers against the platform's trust store.
     */
    public static HttpClient httpClientWithoutPin(Context context, int timeoutSeconds) {
        return newHttpClient(SSLSocketFactory.getSocketFactory(), timeoutSeconds);
    }

    private static HttpClient newHttpClient(SSLSocketFactory sslSocketFactory, int timeoutSeconds) {
        HttpParams params = new BasicHttpParams();
        // Converted to milliseconds: the default 60 becomes 60000 for both connecting and waiting
        // on reads.
        HttpConnectionParams.setConnectionTimeout(params, timeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // 443 is only the default port; URLs that name another port still use this factory.
        registry.register(new Scheme("https", sslSocketFactory, 443));
        // The thread-safe manager lets one client serve requests from several threads at once.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(connectionManager, params);
    }

    public static OkHttpClient okHttpClient() {
        return okHttpClient(DEFAULT_TIMEOUT);
    }

    /**
     * OkHttp client, pinned like httpClient.
     */
    public static OkHttpClient okHttpClient(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);
        // When the application instance is null or no certificates are bundled, this is null and
        // OkHttp keeps its platform defaults.
        X509TrustManager trustManager = pinnedTrustManager(ClickApplication.getInstance());
        if (trustManager != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers and the default SecureRandom are passed, so only server trust
                // changes and no client certificate is sent.
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                // OkHttp takes the trust manager together with the factory built from it, so the
                // two match.
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (Exception e) {
                throw new IllegalStateException("The bundled certificates could not be loaded", e);
            }
        }
        return builder.build();
    }

    private static boolean hasBundledCertificates(Context context) {
        try {
            String[] files = context.getAssets().list("crt");
            return files != null && files.length > 0;
        } catch (Exception e) {
            // A listing failure is read as having no bundled certificates, so callers fall back to
            // platform trust.
            return false;
        }
    }

    /**
     * A trust manager for the certificates under assets/crt, or null when there are none.
     */
    private static X509TrustManager pinnedTrustManager(Context context) {
        if (context == null || !hasBundledCertificates(context)) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; setCertificateEntry fails on a store that
            // was never loaded.
            keyStore.load(null, null);
            // Each file is read as one X.509 certificate under its file name as alias; a file that
            // is not a certificate aborts the whole load.
            for (String file : context.getAssets().list("crt")) {
                InputStream in = context.getAssets().open("crt/" + file);
                try {
                    keyStore.setCertificateEntry(file, cf.generateCertificate(in));
                } finally {
                    in.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The bundled certificates could not be loaded", e);
        }
        // Reached only if the factory offers no X509TrustManager; okHttpClient then keeps the
        // platform defaults.
        return null;
    }
}
