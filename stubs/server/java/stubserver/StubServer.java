/*
 * Stand-in for the organisation's server (which can't be had here): a small working replacement
 * that the app reaches by setting only. Plain HTTP on 127.0.0.1 serves the customer id
 * "127.0.0.1:<port>" (the app's own IPv4:port rule makes that http://127.0.0.1:<port>/); the same
 * handlers can also listen with TLS (e.g. on 127.0.0.1:443) for the host names the app's code
 * names, with a certificate made at start, a trust store and a hosts file for the client JVM
 * (-Djavax.net.ssl.trustStore=..., -Djdk.net.hosts.file=...).
 *
 * System properties: stubserver.data (data file, default stubs/server/data.json), stubserver.store
 * (uploads, default target/stub-server-store), stubserver.truststore (default
 * target/stub-truststore.p12, password changeit), stubserver.hosts (default target/stub-hosts),
 * stubserver.tlsPort (TLS port for start(int); none by default), stubserver.extraHosts (more host
 * names for the certificate and hosts file), stubserver.tlsHost (the loopback address the TLS side
 * binds and the hosts file names; default 127.0.0.1, another 127.x.y.z keeps parallel runs on 443
 * apart), stubserver.log (true: print each request), stubserver.chunk (the upload chunk size in
 * bytes, default 262144).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final Store store;
    private final Api api;
    private final Uploads uploads;
    private final Pages pages;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final boolean log = Boolean.getBoolean("stubserver.log");
    private HttpServer http;
    private HttpsServer https;

    private StubServer(Path dataFile, Path storeDir) throws IOException {
        store = new Store(dataFile, storeDir);
        api = new Api(store);
        uploads = new Uploads(store);
        pages = new Pages(store);
    }

    /** Plain HTTP on 127.0.0.1:port (0 = a free port); TLS too when stubserver.tlsPort is set. */
    public static StubServer start(int port) throws IOException {
        return start(port, Integer.getInteger("stubserver.tlsPort", -1));
    }

    /** Plain HTTP on a free port and TLS on 127.0.0.1:tlsPort (443 for the names in the hosts file). */
    public static StubServer startTls(int tlsPort) throws IOException {
        return start(0, tlsPort);
    }

    /** Plain HTTP on port and, when tlsPort >= 0, TLS on tlsPort; both 127.0.0.1, one state. */
    public static StubServer start(int port, int tlsPort) throws IOException {
        StubServer s = new StubServer(dataFile(), Paths.get(System.getProperty("stubserver.store", "target/stub-server-store")));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        s.http.createContext("/", x -> s.serve(x, false));
        s.http.setExecutor(s.pool);
        s.http.start();
        s.store.httpPort = s.http.getAddress().getPort();
        if (tlsPort >= 0) {
            s.https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(tlsHost()), tlsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(Keys.tls(certificateNames(s.store.customerId), trustStore())));
            s.https.createContext("/", x -> s.serve(x, true));
            s.https.setExecutor(s.pool);
            s.https.start();
            s.store.tlsPort = s.https.getAddress().getPort();
        }
        s.writeHostsFile();
        return s;
    }

    /** The data file: system property stubserver.data, else stubs/server/data.json (working dir). */
    public static Path dataFile() {
        return Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"));
    }

    /** The trust store holding the TLS certificate (PKCS#12, password "changeit"). */
    public static Path trustStore() {
        return Paths.get(System.getProperty("stubserver.truststore", "target/stub-truststore.p12"));
    }

    /** The hosts file for -Djdk.net.hosts.file, mapping hostNames() to 127.0.0.1. */
    public static Path hostsFile() {
        return Paths.get(System.getProperty("stubserver.hosts", "target/stub-hosts"));
    }

    public int port() {
        return store.httpPort;
    }

    /** The TLS port, or -1 when TLS is off. */
    public int tlsPort() {
        return store.tlsPort;
    }

    /** http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The customer id that reaches this server over plain HTTP: "127.0.0.1:PORT". */
    public String customerId() {
        return "127.0.0.1:" + port();
    }

    /** The organisation's named customer id (data file), for https://<id>.ralbelor.com/ over TLS. */
    public String namedCustomerId() {
        return store.customerId;
    }

    /** The last verification code sent to a phone number (digits) or email address, or null. */
    public String verificationCode(String phoneOrEmail) {
        synchronized (store) {
            String k = phoneOrEmail.contains("@") ? phoneOrEmail.toLowerCase() : phoneOrEmail.replaceAll("\\D", "");
            return store.verificationCodes.get(k);
        }
    }

    /** Where uploads are kept: <store>/<upload uuid>/{package.bin, answers.json, files/, result.json}. */
    public Path storeDir() {
        return store.storeDir;
    }

    /**
     * The host names the app's code names, served here over TLS, plus any in the system property
     * stubserver.extraHosts (comma-separated, e.g. the host of the customer lookup).
     */
    public static List<String> hostNames(String customerId) {
        List<String> l = new ArrayList<>(List.of(customerId + ".ralbelor.com", "health.example", "backend.medapp.example",
                "backend.app.example", "maps.googleapis.com", "medportal.example", "medportal-dev.example"));
        for (String h : System.getProperty("stubserver.extraHosts", "").split(",")) if (!h.trim().isEmpty()) l.add(h.trim());
        return l;
    }

    private static List<String> certificateNames(String customerId) {
        List<String> l = new ArrayList<>(hostNames(customerId));
        l.add("*.ralbelor.com");
        l.add("*.medportal.example");
        l.add("localhost");
        return l;
    }

    private static String tlsHost() {
        return System.getProperty("stubserver.tlsHost", "127.0.0.1");
    }

    private void writeHostsFile() throws IOException {
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (String h : hostNames(store.customerId)) sb.append(tlsHost()).append(' ').append(h).append('\n');
        Path f = hostsFile().toAbsolutePath();
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange x, boolean tls) {
        try {
            Exchange ex = new Exchange(x, tls);
            if (log) System.out.println("[stub server] " + ex.method + " " + x.getRequestURI() + (tls ? " (tls)" : ""));
            boolean done;
            synchronized (store) {
                if (ex.path.startsWith("api/upload/")) {
                    uploads.handle(ex, ex.path.substring("api/upload/".length()));
                    done = true;
                } else {
                    done = api.handle(ex) || pages.handle(ex);
                }
            }
            if (!done) ex.html(404, Pages.page("Not found", "<p>Nothing at /" + Pages.esc(ex.path) + ".</p>"));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                JsonObject o = new JsonObject();
                o.addProperty("error", "Server error: " + t);
                byte[] b = o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/json");
                x.sendResponseHeaders(500, b.length);
                x.getResponseBody().write(b);
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    /** java -cp ... stubserver.StubServer [PORT [TLS_PORT]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int tls = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stubserver.tlsPort", -1);
        StubServer s = start(port, tls);
        System.out.println("Stub server: " + s.url() + "  (customer id " + s.customerId() + ")");
        if (s.tlsPort() >= 0) {
            System.out.println("TLS on 127.0.0.1:" + s.tlsPort() + " for " + hostNames(s.namedCustomerId())
                    + "; trust store " + trustStore().toAbsolutePath() + ", hosts file " + hostsFile().toAbsolutePath());
        }
        System.out.println("Uploads are kept in " + s.storeDir().toAbsolutePath());
    }
}
