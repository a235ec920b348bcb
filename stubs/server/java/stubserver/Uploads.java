/*
 * Stand-in for the organisation's server (which can't be had here): the chunked upload protocol
 * of the app's UploadService, and the opening of the uploaded package that the app's
 * PackedEncryptedOutput writes: int32 E, E bytes RSA(PKCS#1) of AES key + IV under the server's
 * public key, then AES-128-CBC of: zip, signing id, int32 its length, SHA1withRSA signature of the
 * zip by the user's key, int32 its length. The zip's answers.json becomes (or updates) a case.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static stubserver.Store.optInt;
import static stubserver.Store.optString;

final class Uploads {
    /** The most bytes asked for at once: system property stubserver.chunk, default 256 KiB. */
    static final int CHUNK = Integer.getInteger("stubserver.chunk", 256 * 1024);
    /** The signing id is "<name> (<username>/<user id>) <<email>>" (LocalAuthentication). */
    private static final Pattern SIGNER = Pattern.compile("\\(([^()]*)/(\\d+)\\) <([^<>]*)>\\s*$");
    private static final String[] PATIENT_FIELDS = {"name", "given_name", "surname", "phone", "email", "dob", "gender"};

    private final Store s;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        String uuid, key;
        long size, received;
        Path dir, file;
        JsonObject finished;
    }

    Uploads(Store s) {
        this.s = s;
    }

    /** rest = "<uuid>" (POST {size, key} to start, GET to resume) or "<uuid>/<chunk>" (POST the bytes). */
    void handle(Exchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        String uuid = parts[0];
        if (!uuid.matches("[A-Za-z0-9._-]+")) {
            ex.json(status("error", "bad upload id"));
            return;
        }
        Session u = sessions.get(uuid);
        if (parts.length == 1 && "POST".equals(ex.method)) {
            long size = ex.json == null ? -1 : ex.json.has("size") ? ex.json.get("size").getAsLong() : -1;
            if (u != null && u.finished != null && u.size == size) {
                // the app starts again when it missed the "finished" reply: the package is already in
                ex.json(u.finished);
                return;
            }
            if (size <= 0) {
                ex.json(status("error", "the package is empty"));
                return;
            }
            u = new Session();
            u.uuid = uuid;
            u.size = size;
            u.key = ex.str("key");
            u.dir = s.storeDir.resolve(uuid);
            Files.createDirectories(u.dir);
            u.file = u.dir.resolve("package.bin");
            Files.deleteIfExists(u.file);
            Files.deleteIfExists(u.dir.resolve("error.txt"));
            Files.createFile(u.file);
            sessions.put(uuid, u);
            ex.json(next(u));
        } else if (u == null) {
            // unknown upload: the app resets it to 20_ready and starts again with a POST
            ex.json(status("corrupt", "unknown upload"));
        } else if (parts.length == 1) {
            ex.json(u.finished != null ? u.finished : next(u));
        } else if (u.finished != null) {
            ex.json(u.finished);
        } else {
            long expectedLength = Math.min(CHUNK, u.size - u.received);
            if (!parts[1].equals("" + u.received / CHUNK) || ex.body.length != expectedLength) {
                ex.json(next(u));
                return;
            }
            try (OutputStream os = Files.newOutputStream(u.file, StandardOpenOption.APPEND)) {
                os.write(ex.body);
            }
            u.received += ex.body.length;
            if (u.received < u.size) {
                ex.json(next(u));
                return;
            }
            try {
                u.finished = open(u);
                Files.writeString(u.dir.resolve("result.json"), u.finished.toString());
                ex.json(u.finished);
            } catch (Exception e) {
                Files.writeString(u.dir.resolve("error.txt"), e.toString());
                sessions.remove(uuid);
                ex.json(status("corrupt", e.getMessage()));
            }
        }
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static JsonObject next(Session u) {
        JsonObject o = status("pending", null);
        o.addProperty("chunk", "" + u.received / CHUNK);
        o.addProperty("percent", (int) (u.received * 100 / u.size));
        o.addProperty("start", u.received);
        o.addProperty("end", Math.min(u.size, u.received + CHUNK));
        return o;
    }

    private static int intAt(byte[] b, int at) {
        if (at < 0 || at + 4 > b.length) throw new IllegalArgumentException("truncated package");
        return ByteBuffer.wrap(b, at, 4).getInt();
    }

    /** Decrypts and checks the package, keeps its files, and applies answers.json. */
    private JsonObject open(Session u) throws Exception {
        byte[] all = Files.readAllBytes(u.file);
        int e = intAt(all, 0);
        if (e <= 0 || e > all.length - 4) throw new IllegalArgumentException("bad key block length");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, s.serverKeys.getPrivate());
        byte[] keyIv = rsa.doFinal(all, 4, e);
        if (keyIv.length != 32) throw new IllegalArgumentException("bad key block");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(keyIv, 16, 16));
        byte[] plain = aes.doFinal(all, 4 + e, all.length - 4 - e);

        int n = plain.length;
        int sigLength = intAt(plain, n - 4);
        int sigStart = n - 4 - sigLength;
        int idLength = intAt(plain, sigStart - 4);
        int idStart = sigStart - 4 - idLength;
        if (sigLength <= 0 || idLength <= 0 || idStart < 0) throw new IllegalArgumentException("bad trailer");
        String signingId = new String(plain, idStart, idLength, StandardCharsets.UTF_8);
        Matcher m = SIGNER.matcher(signingId);
        Store.User user = m.find() ? s.users.get(Integer.parseInt(m.group(2))) : null;
        if (user == null) throw new IllegalArgumentException("unknown signer: " + signingId);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(user.keys.getPublic());
        sig.update(plain, 0, idStart);
        if (!sig.verify(Arrays.copyOfRange(plain, sigStart, n - 4))) throw new IllegalArgumentException("bad signature");

        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(plain, 0, idStart))) {
            for (ZipEntry z; (z = zip.getNextEntry()) != null; ) entries.put(z.getName(), zip.readAllBytes());
        }
        byte[] answers = entries.remove("answers.json");
        if (answers == null) throw new IllegalArgumentException("no answers.json in the package");
        Files.write(u.dir.resolve("answers.json"), answers);
        Files.writeString(u.dir.resolve("signer.txt"), signingId + "\n");
        for (Map.Entry<String, byte[]> f : entries.entrySet()) {
            Path dest = u.dir.resolve("files").resolve(f.getKey().replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.createDirectories(dest.getParent());
            Files.write(dest, f.getValue());
        }
        return apply(user, JsonParser.parseString(new String(answers, StandardCharsets.UTF_8)).getAsJsonObject(), u.uuid);
    }

    /** Question id -> "field" of the questionnaire's questions (sub-questions included). */
    private static void fields(JsonElement e, Map<String, String> out) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) fields(c, out);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("type") && o.has("id") && !optString(o, "field").isEmpty()) out.put(optString(o, "id"), optString(o, "field"));
            for (Map.Entry<String, JsonElement> c : o.entrySet()) if (!c.getValue().isJsonPrimitive()) fields(c.getValue(), out);
        }
    }

    private JsonObject apply(Store.User user, JsonObject a, String uuid) {
        int procedureId = optInt(a, "procedure_id", 0);
        JsonObject q = s.questionnaire(procedureId);
        JsonArray questions = a.has("questions") && a.get("questions").isJsonArray() ? a.getAsJsonArray("questions") : new JsonArray();
        Map<String, String> ids = new HashMap<>();
        if (q != null) fields(q.get("questions"), ids);
        Map<String, String> values = new LinkedHashMap<>();
        for (JsonElement e : questions) {
            JsonObject qa = e.getAsJsonObject();
            String field = ids.get(optString(qa, "id"));
            if (field != null && !optString(qa, "answer").isEmpty()) values.put(field, optString(qa, "answer"));
        }
        JsonObject extra = a.has("extra_fields") && a.get("extra_fields").isJsonObject() ? a.getAsJsonObject("extra_fields") : new JsonObject();
        for (String k : PATIENT_FIELDS) if (extra.has(k)) values.put(k, optString(extra, k));
        String now = Store.stamp(Instant.now());

        // the patient, made when the app names one the server does not know
        String pid = optString(a, "patient_id");
        JsonObject patient = s.patient(pid);
        if (patient == null && !pid.isEmpty() && !pid.equals("null")) {
            patient = new JsonObject();
            patient.addProperty("id", s.nextId("patients"));
            patient.addProperty("identifier", pid);
            patient.addProperty("name", pid);
            patient.addProperty("status", "new");
            patient.addProperty("facility_id", optInt(a, "facility_id", 0));
            patient.addProperty("created_at", now);
            s.patients.add(patient);
        }
        if (patient != null) {
            for (String k : PATIENT_FIELDS) if (values.containsKey(k)) patient.addProperty(k, values.get(k));
            if (values.containsKey("given_name") || values.containsKey("surname")) {
                patient.addProperty("name", (optString(patient, "given_name") + " " + optString(patient, "surname")).trim());
            }
            Store.touch(patient);
        }

        // the case: a new one, or the one named by case_id (follow-up, edit)
        JsonObject c = s.caseById(optInt(a, "case_id", 0));
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", s.nextId("cases"));
            c.addProperty("case_uuid", Store.newUuid());
            c.addProperty("created_at", now);
            c.addProperty("requester", user.id);
            c.addProperty("status", "Open");
            s.cases.add(c);
        }
        int caseId = optInt(c, "id", 0);
        c.addProperty("questionnaire_id", procedureId);
        c.addProperty("facility_id", optInt(a, "facility_id", 0));
        c.addProperty("patient_id", patient == null ? 0 : optInt(patient, "id", 0));
        c.add("questions", questions);
        c.addProperty("upload_uuid", uuid);
        if (extra.has("table_id")) c.addProperty("parent_case_id", optInt(extra, "table_id", 0));
        if (extra.has("question_id")) c.addProperty("parent_question_id", optInt(extra, "question_id", 0));
        Store.touch(c);

        JsonObject reply = status("finished", null);
        reply.addProperty("case_id", caseId);
        reply.addProperty("case_uuid", optString(c, "case_uuid"));
        String title = q == null ? "Questionnaire " + procedureId : optString(q, "title");
        if (q != null && Store.optBool(q, "is_profile")) {
            for (Map.Entry<String, String> v : values.entrySet()) if (!v.getKey().equals("email")) user.info.addProperty(v.getKey(), v.getValue());
            user.info.addProperty("need_update_profile", false);
            reply.addProperty("need_update_profile", false);
        }
        if (q != null && Store.optBool(q, "is_calendar")) event(user, c, values, title);
        if (q != null && q.has("invoice_amount")) {
            JsonObject inv = new JsonObject();
            inv.addProperty("id", s.nextId("invoices"));
            inv.addProperty("case_id", caseId);
            inv.addProperty("user_id", user.id);
            inv.addProperty("title", title);
            inv.add("amount", q.get("invoice_amount"));
            inv.addProperty("status", "Due");
            s.invoices.add(inv);
            reply.addProperty("invoice_id", optInt(inv, "id", 0));
        }
        if (q != null && q.has("next_page_url")) reply.addProperty("next_page_url", optString(q, "next_page_url").replace("{case_id}", "" + caseId));

        JsonObject n = new JsonObject();
        n.addProperty("notification_id", "" + s.nextId("notifications"));
        n.addProperty("user_id", user.id);
        n.addProperty("content", "<b>" + title + "</b> has been received (case #" + caseId + ").");
        n.addProperty("action", "cases/view/" + caseId);
        n.addProperty("is_read", false);
        n.addProperty("case_id", caseId);
        n.addProperty("created_at", now);
        n.addProperty("icon", "{base}images/notification.png");
        n.addProperty("type", "case");
        n.addProperty("patient_id", patient == null ? "" : optString(patient, "identifier"));
        n.add("buttons", new JsonArray());
        n.addProperty("questionnaire_id", procedureId);
        Store.touch(n);
        s.notifications.add(n);
        return reply;
    }

    /** A calendar questionnaire's case makes (or updates) the event of that case, from its event_* fields. */
    private void event(Store.User user, JsonObject c, Map<String, String> values, String title) {
        int caseId = optInt(c, "id", 0);
        JsonObject e = null;
        for (JsonObject o : s.events) if (optInt(o, "case_id", 0) == caseId) e = o;
        if (e == null) {
            e = new JsonObject();
            e.addProperty("id", s.nextId("events"));
            e.addProperty("case_id", caseId);
            e.addProperty("owner_id", user.id);
            e.addProperty("facility_id", optInt(c, "facility_id", 0));
            e.addProperty("created_at", Store.stamp(Instant.now()));
            s.events.add(e);
        }
        e.addProperty("event_name", values.getOrDefault("event_name", title));
        for (String k : new String[]{"event_description", "event_type", "patient", "timezone", "event_start_date", "event_start_time", "event_end_date", "event_end_time"}) {
            if (values.containsKey(k)) e.addProperty(k, values.get(k));
        }
        if (!e.has("timezone")) e.addProperty("timezone", java.util.TimeZone.getDefault().getID());
        if (!e.has("event_end_date") && e.has("event_start_date")) e.add("event_end_date", e.get("event_start_date"));
        if (!e.has("event_end_time") && e.has("event_start_time")) e.add("event_end_time", e.get("event_start_time"));
        e.addProperty("event_location", values.getOrDefault("event_location", optString(e, "event_location")));
        if (values.containsKey("event_colors")) {
            JsonArray colors = new JsonArray();
            colors.add(values.get("event_colors").replace("#", ""));
            e.add("event_colors", colors);
        }
        JsonArray attendee = new JsonArray();
        attendee.add(user.name);
        e.add("attendee", attendee);
        Store.touch(e);
    }
}
