/*
 * Stand-in for the organisation's server (which can't be had here): one HTTP request as the
 * handlers see it, with the form, query and JSON parameters parsed, and the replies.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Exchange {
    final HttpExchange x;
    final boolean tls;
    final String method;
    /** Decoded path without the leading '/', e.g. "api/upload/abc/0". */
    final String path;
    final byte[] body;
    /** The body when it is a JSON object, else null. */
    final JsonObject json;
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    Exchange(HttpExchange x, boolean tls) throws IOException {
        this.x = x;
        this.tls = tls;
        method = x.getRequestMethod().toUpperCase();
        String p = x.getRequestURI().getPath();
        while (p.startsWith("/")) p = p.substring(1);
        // api/subscribeNotification? is sent with its '?' appended to the path
        while (p.endsWith("?")) p = p.substring(0, p.length() - 1);
        path = p;
        parse(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        body = x.getRequestBody().readAllBytes();
        String type = header("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        JsonObject j = null;
        if (type.contains("x-www-form-urlencoded")) {
            // Apache's UrlEncodedFormEntity names ISO-8859-1, OkHttp's FormBody sends UTF-8
            Charset cs = StandardCharsets.UTF_8;
            int i = type.indexOf("charset=");
            if (i >= 0) {
                try {
                    cs = Charset.forName(type.substring(i + 8).split(";")[0].trim());
                } catch (Exception ignored) {
                }
            }
            String form = new String(body, StandardCharsets.ISO_8859_1);
            parse(form, cs);
            if (i < 0 && params.toString().indexOf('\uFFFD') >= 0) {
                // no charset named and not UTF-8: Apache's default, ISO-8859-1
                params.clear();
                parse(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                parse(form, StandardCharsets.ISO_8859_1);
            }
        } else if (body.length > 0 && (type.contains("json") || body[0] == '{')) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) j = e.getAsJsonObject();
            } catch (Exception ignored) {
            }
        }
        json = j;
    }

    private void parse(String raw, Charset cs) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.computeIfAbsent(URLDecoder.decode(k, cs), n -> new ArrayList<>()).add(URLDecoder.decode(v, cs));
        }
    }

    /** First value of a form or query parameter, or of a JSON body member; null when absent. */
    String param(String name) {
        List<String> l = params.get(name);
        if (l != null && !l.isEmpty()) return l.get(0);
        if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
            JsonElement e = json.get(name);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return null;
    }

    /** The value, or "" when it is absent. */
    String str(String name) {
        String v = param(name);
        return v == null ? "" : v.trim();
    }

    List<String> params(String name) {
        List<String> l = params.get(name);
        return l == null ? Collections.emptyList() : l;
    }

    int intParam(String name, int dflt) {
        try {
            return Integer.parseInt(str(name));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    String header(String name) {
        return x.getRequestHeaders().getFirst(name);
    }

    /** Scheme and host the client used, ending in '/': what relative links are resolved against. */
    String base() {
        String host = header("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + x.getLocalAddress().getPort();
        return (tls ? "https://" : "http://") + host + "/";
    }

    void send(int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(method);
        x.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(bytes);
            }
        }
        x.close();
    }

    /**
     * JSON with every non-ASCII character escaped: the app's JSONRequest decodes the body in 64 KiB
     * pieces, which would break a multi-byte character cut at a piece boundary.
     */
    void json(int status, JsonElement e) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : e.toString().toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        send(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    void json(JsonElement e) throws IOException {
        json(200, e);
    }

    void html(int status, String page) throws IOException {
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
