/*
 * Stand-in for the organisation's server (which can't be had here): its state. Everything starts
 * from the data file (stubs/server/data.json): the organisation, users (plain passwords hashed
 * here with BCrypt, an RSA key pair made for each), questionnaires, patients, cases, events,
 * tasks, notifications, series tables, foods. The app's writes change it in memory; uploads are
 * kept on disk.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.mindrot.jbcrypt.BCrypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    /** The app reads server times as "yyyy-MM-dd'T'HH:mm:ss" in the device zone; so are they written. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DAY = Pattern.compile("\\{day([+-]\\d+)?\\}");

    final JsonObject data;
    final String customerId;
    final JsonObject org;
    final JsonObject orgConfig;
    final KeyPair serverKeys = Keys.rsa();
    final String serverPublicKey = Keys.publicPem(serverKeys);
    final Map<Integer, User> users = new LinkedHashMap<>();
    final JsonArray groups, questionnaires, series, foods, places;
    final List<JsonObject> patients, cases, events, tasks, notifications;
    final List<JsonObject> invoices = new ArrayList<>();
    final Map<String, String> verificationCodes = new HashMap<>();
    final Map<String, JsonObject> pushSubscriptions = new LinkedHashMap<>();
    final List<String> passwordRequests = new ArrayList<>();
    final Path storeDir;
    int httpPort = -1, tlsPort = -1;
    private final Map<String, Integer> lastIds = new HashMap<>();

    static final class User {
        int id;
        String username, email, name, hash, token;
        /** The last password that passed BCrypt, so repeated API calls skip the slow check. */
        String verified;
        final Set<String> temporaryPasswords = new HashSet<>();
        KeyPair keys;
        /** The user's data entry without its password: names, phone, groups, facilities, roles, ... */
        JsonObject info;
    }

    Store(Path dataFile, Path storeDir) throws IOException {
        this.storeDir = storeDir;
        Files.createDirectories(storeDir);
        data = expandDays(JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8))).getAsJsonObject();
        customerId = data.get("customer_id").getAsString();
        org = data.getAsJsonObject("organization");
        orgConfig = data.getAsJsonObject("org_config");
        groups = array("groups");
        questionnaires = array("questionnaires");
        series = array("series");
        foods = array("foods");
        places = array("places");
        String seeded = stamp(Instant.now().minus(1, ChronoUnit.HOURS));
        patients = records("patients", seeded);
        cases = records("cases", seeded);
        events = records("events", seeded);
        tasks = records("tasks", seeded);
        notifications = records("notifications", seeded);
        for (JsonElement e : array("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            addUser(u, u.remove("password").getAsString());
        }
    }

    private JsonArray array(String key) {
        JsonArray a = data.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    private List<JsonObject> records(String key, String seeded) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : array(key)) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("updated_at")) o.addProperty("updated_at", seeded);
            if (!o.has("created_at")) o.addProperty("created_at", o.get("updated_at").getAsString());
            l.add(o);
        }
        return l;
    }

    /** "{day}", "{day+3}", "{day-2}" in the data file become dates relative to today (yyyy-MM-dd). */
    private static JsonElement expandDays(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(expandDays(m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, expandDays(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = DAY.matcher(e.getAsString());
            StringBuilder sb = new StringBuilder();
            boolean found = false;
            while (m.find()) {
                found = true;
                int d = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
                m.appendReplacement(sb, LocalDate.now().plusDays(d).toString());
            }
            if (found) {
                m.appendTail(sb);
                return new JsonPrimitive(sb.toString());
            }
        }
        return e;
    }

    /** A copy with "{base}" replaced by the URL the client used, so links point back here. */
    static JsonElement rebase(JsonElement e, String base) {
        return JsonParser.parseString(e.toString().replace("{base}", base));
    }

    /**
     * A customer id's base URL: https://<id>.ralbelor.com/ when TLS is on (the host name the
     * app's Retrofit base uses), else this server's plain URL.
     */
    String customerUrl(String id) {
        if (tlsPort < 0) return "http://127.0.0.1:" + httpPort + "/";
        return "https://" + id.toLowerCase() + ".ralbelor.com" + (tlsPort == 443 ? "" : ":" + tlsPort) + "/";
    }

    // ---- users

    User addUser(JsonObject info, String password) {
        User u = new User();
        u.id = info.has("id") ? info.get("id").getAsInt() : nextId("users");
        info.addProperty("id", u.id);
        u.username = info.get("username").getAsString();
        u.email = info.get("email").getAsString();
        u.name = info.has("name") ? info.get("name").getAsString()
                : (optString(info, "given_name") + " " + optString(info, "surname")).trim();
        u.hash = BCrypt.hashpw(password, BCrypt.gensalt(8));
        u.verified = password;
        u.keys = Keys.rsa();
        u.token = Keys.randomHex(20);
        u.info = info;
        users.put(u.id, u);
        return u;
    }

    User byLogin(String login) {
        if (login == null) return null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(login.trim()) || u.email.equalsIgnoreCase(login.trim())) return u;
        }
        return null;
    }

    User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (u.token.equals(token)) return u;
        return null;
    }

    User byGoogleId(String googleId) {
        for (User u : users.values()) if (googleId.equals(optString(u.info, "google_id"))) return u;
        return null;
    }

    boolean passwordOk(User u, String password) {
        if (u == null || password == null || password.isEmpty()) return false;
        if (password.equals(u.verified) || u.temporaryPasswords.contains(password)) return true;
        if (BCrypt.checkpw(password, u.hash)) {
            u.verified = password;
            return true;
        }
        return false;
    }

    void setPassword(User u, String password) {
        u.hash = BCrypt.hashpw(password, BCrypt.gensalt(8));
        u.verified = password;
    }

    /**
     * The caller: by the x-access-token header (or form field, as WebView downloads send it),
     * else by email/username and password form fields (ApiTask sends the username as "email").
     */
    User auth(Exchange ex) {
        User u = byToken(ex.header("x-access-token"));
        if (u == null) u = byToken(ex.param("x-access-token"));
        if (u != null) return u;
        for (String field : new String[]{"email", "username"}) {
            User c = byLogin(ex.param(field));
            if (c != null && passwordOk(c, ex.param("password"))) return c;
        }
        return null;
    }

    /** Ids from the user's "groups"/"facilities"/"roles" entry. */
    static List<Integer> ids(User u, String key) {
        List<Integer> l = new ArrayList<>();
        JsonArray a = u.info.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) l.add(e.getAsInt());
        return l;
    }

    /** {"<id>": "name"} for the user's groups, facilities or roles, named from the data file. */
    JsonObject named(User u, String key) {
        JsonObject names = key.equals("groups") ? null : data.getAsJsonObject(key);
        JsonObject o = new JsonObject();
        for (int id : ids(u, key)) {
            String n = key.equals("groups") ? groupName(id) : names != null && names.has("" + id) ? names.get("" + id).getAsString() : "#" + id;
            o.addProperty("" + id, n);
        }
        return o;
    }

    private String groupName(int id) {
        for (JsonElement g : groups) if (g.getAsJsonObject().get("id").getAsInt() == id) return g.getAsJsonObject().get("name").getAsString();
        return "Group " + id;
    }

    // ---- records

    int nextId(String kind) {
        Integer last = lastIds.get(kind);
        if (last == null) {
            last = 0;
            List<JsonObject> l = kind.equals("patients") ? patients : kind.equals("cases") ? cases
                    : kind.equals("events") ? events : kind.equals("tasks") ? tasks
                    : kind.equals("notifications") ? notifications : kind.equals("invoices") ? invoices : List.of();
            for (JsonObject o : l) last = Math.max(last, optInt(o, kind.equals("notifications") ? "notification_id" : "id", 0));
            if (kind.equals("users")) for (int id : users.keySet()) last = Math.max(last, id);
        }
        lastIds.put(kind, last + 1);
        return last + 1;
    }

    static void touch(JsonObject o) {
        o.addProperty("updated_at", stamp(Instant.now()));
    }

    JsonObject questionnaire(int id) {
        for (JsonElement q : questionnaires) if (q.getAsJsonObject().get("id").getAsInt() == id) return q.getAsJsonObject();
        return null;
    }

    JsonObject patientById(int id) {
        for (JsonObject p : patients) if (optInt(p, "id", -1) == id) return p;
        return null;
    }

    /** By identifier (what the app calls the patient id) or by internal id. */
    JsonObject patient(String key) {
        if (key == null || key.isEmpty()) return null;
        for (JsonObject p : patients) if (key.equalsIgnoreCase(optString(p, "identifier"))) return p;
        try {
            return patientById(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JsonObject caseById(int id) {
        for (JsonObject c : cases) if (optInt(c, "id", -1) == id) return c;
        return null;
    }

    /** The user's patients: those in one of the user's facilities. */
    boolean visible(User u, JsonObject record) {
        return !record.has("facility_id") || ids(u, "facilities").contains(optInt(record, "facility_id", 0));
    }

    /**
     * Records of a list, newest change first, changed at or after the client's last_updated_at
     * (when given) and passing the filter.
     */
    static List<JsonObject> changed(List<JsonObject> all, String lastUpdatedAt, Predicate<JsonObject> filter) {
        Instant since = lastUpdatedAt == null || lastUpdatedAt.isEmpty() ? null : clientTime(lastUpdatedAt);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : all) {
            if (!filter.test(o)) continue;
            if (since != null && localTime(optString(o, "updated_at")).isBefore(since)) continue;
            l.add(o);
        }
        l.sort(Comparator.comparing((JsonObject o) -> optString(o, "updated_at")).reversed());
        return l;
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        if (limit <= 0) limit = 100;
        if (page <= 0) page = 1;
        int from = Math.min(all.size(), (page - 1) * limit);
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    // ---- times

    static String stamp(Instant t) {
        return LocalDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), ZoneId.systemDefault()).format(STAMP);
    }

    static Instant localTime(String s) {
        try {
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant();
            return LocalDateTime.parse(s.substring(0, 19), STAMP).atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception e) {
            return Instant.EPOCH;
        }
    }

    /** The app sends "yyyy-MM-dd'T'HH:mm:ssZ" (e.g. +0200); ISO forms and local times are taken too. */
    static Instant clientTime(String s) {
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return OffsetDateTime.parse(s.trim(), DateTimeFormatter.ofPattern(p)).toInstant();
            } catch (Exception ignored) {
            }
        }
        return localTime(s.trim());
    }

    // ---- JSON helpers

    static String optString(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean optBool(JsonObject o, String k) {
        return "true".equalsIgnoreCase(optString(o, k));
    }

    static int optInt(JsonObject o, String k, int dflt) {
        try {
            return Integer.parseInt(optString(o, k).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
