/*
 * Stand-in for the organisation's server (which can't be had here): the key material. RSA key
 * pairs as PEM, a private key encrypted the way the app's LocalAuthentication decrypts it, and
 * the TLS certificate (with its trust store and hosts file) for the host names the app's code
 * names.
 */
package stubserver;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Keys {
    static final SecureRandom RANDOM = new SecureRandom();
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private Keys() {
    }

    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, RANDOM);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(String label, byte[] der) {
        String b64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der);
        return "-----BEGIN " + label + "-----\n" + b64 + "\n-----END " + label + "-----\n";
    }

    /** X.509 SubjectPublicKeyInfo PEM, as the app reads public_key. */
    static String publicPem(KeyPair kp) {
        return pem("PUBLIC KEY", kp.getPublic().getEncoded());
    }

    /** PKCS#8 PEM, as PackedEncryptedOutput.createFromPems reads the decrypted private key. */
    static String privatePem(KeyPair kp) {
        return pem("PRIVATE KEY", kp.getPrivate().getEncoded());
    }

    /**
     * The user's private_key and private_key_iv: the PEM (UTF-8) under AES-128-CBC/PKCS5 with the
     * first 16 bytes of SHA-1(password) as key and a random IV, both Base64 without line breaks.
     */
    static String[] encryptPrivateKey(String pem, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(pem.getBytes(StandardCharsets.UTF_8));
            return new String[]{Base64.getEncoder().encodeToString(enc), Base64.getEncoder().encodeToString(iv)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    /**
     * The SSLContext serving a self-signed certificate for the given host names (and 127.0.0.1),
     * with that certificate alone in a PKCS#12 trust store (password "changeit") for the client
     * JVM's javax.net.ssl.trustStore. The key and certificate are kept beside the trust store
     * (stub-server-key.p12) and reused while they cover the names, so a client that has read the
     * trust store once keeps trusting later starts.
     */
    static SSLContext tls(List<String> hosts, Path trustStore) {
        try {
            Path dir = trustStore.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            Path keyFile = dir.resolve("stub-server-key.p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            X509Certificate cert = null;
            if (Files.exists(keyFile)) {
                try (InputStream in = Files.newInputStream(keyFile)) {
                    ks.load(in, STORE_PASSWORD);
                    cert = (X509Certificate) ks.getCertificate("stub-server");
                    cert.checkValidity();
                    List<String> names = new ArrayList<>();
                    for (List<?> san : cert.getSubjectAlternativeNames()) names.add(String.valueOf(san.get(1)));
                    if (!names.containsAll(hosts)) cert = null;
                } catch (Exception e) {
                    cert = null;
                }
            }
            if (cert == null) {
                KeyPair kp = rsa();
                X500Name name = new X500Name("CN=Stub server for " + hosts.get(0));
                long now = System.currentTimeMillis();
                JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name,
                        BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 2 * 365 * 86_400_000L),
                        name, kp.getPublic());
                List<GeneralName> sans = new ArrayList<>();
                for (String h : hosts) sans.add(new GeneralName(GeneralName.dNSName, h));
                sans.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans.toArray(new GeneralName[0])));
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
                cert = new JcaX509CertificateConverter()
                        .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
                ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("stub-server", kp.getPrivate(), STORE_PASSWORD, new Certificate[]{cert});
                try (OutputStream os = Files.newOutputStream(keyFile)) {
                    ks.store(os, STORE_PASSWORD);
                }
            }
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("stub-server", cert);
            try (OutputStream os = Files.newOutputStream(trustStore)) {
                ts.store(os, STORE_PASSWORD);
            }
            // the first TLS provider's engine (the JDK's, or the one a host such as Robolectric puts first)
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, RANDOM);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("TLS set-up failed: " + e, e);
        }
    }
}
