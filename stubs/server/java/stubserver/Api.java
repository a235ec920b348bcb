/*
 * Stand-in for the organisation's server (which can't be had here): the JSON endpoints, written
 * from what the app's callers send and parse (login/sync, patients, cases, calendar, tasks,
 * notifications, series, tables, profile, food diary, settings, registration, update check,
 * places). Successful replies never carry an "error" key, since the app's JSONRequest treats
 * any "error" key as a failure and shows its text.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Store.optInt;
import static stubserver.Store.optString;

final class Api {
    /** The endpoints that need the caller: x-access-token, or email/username and password. */
    private static final Set<String> SIGNED_IN = Set.of("notifications", "mark_read_notification", "patients", "cases",
            "search_patient", "submitted_patients", "calendar", "events/update", "tasks", "mark_task_done", "series",
            "all_series", "pre_populate_table", "get_profile", "get_cases", "archive_case", "arogya/delete_food",
            "prior_case_data", "arogya/search_food", "arogya/list_food_cases", "account_details", "account_update",
            "update_password", "users");

    private final Store s;

    Api(Store s) {
        this.s = s;
    }

    /** Answers the request when the path is one of the API's; false otherwise. */
    boolean handle(Exchange ex) throws IOException {
        String p = ex.path;
        if (p.startsWith("api/customers/")) {
            customer(ex, p.substring("api/customers/".length()));
            return true;
        }
        if (p.startsWith("maps/api/place/")) {
            places(ex, p.substring("maps/api/place/".length()));
            return true;
        }
        if (p.equals("home/sendpassword") || p.equals("home/sendusername")) {
            String who = ex.str("email");
            s.passwordRequests.add(p.substring(9) + " " + who);
            ex.json(ok(null, "If " + who + " has an account, a message has been sent."));
            return true;
        }
        if (!p.startsWith("api/")) return false;
        switch (p.substring(4)) {
            case "sync": sync(ex); return true;
            case "check_invite_code": inviteCode(ex); return true;
            case "send_verification_code": sendCode(ex); return true;
            case "confirm_verification_code": confirmCode(ex); return true;
            case "register": register(ex); return true;
            case "latest_version": latestVersion(ex); return true;
            case "bnd/fetch_bnd_api_data": tableData(ex); return true;
            case "subscribeNotification": subscribe(ex); return true;
            case "check_id_unique":
                JsonObject valid = new JsonObject();
                valid.addProperty("is_valid", s.patient(ex.str("id")) == null);
                ex.json(ok(valid, null));
                return true;
            default:
                break;
        }
        if (!SIGNED_IN.contains(p.substring(4))) return false;
        Store.User u = s.auth(ex);
        if (u == null) {
            ex.json(fail("Please sign in again: the credentials or access token were not accepted."));
            return true;
        }
        switch (p.substring(4)) {
            case "notifications": notifications(ex, u); break;
            case "mark_read_notification": markRead(ex, u); break;
            case "patients": patients(ex, u); break;
            case "cases": cases(ex, u); break;
            case "search_patient": searchPatient(ex, u); break;
            case "submitted_patients": submittedPatients(ex, u); break;
            case "calendar": calendar(ex, u); break;
            case "events/update": updateEvent(ex, u); break;
            case "tasks": tasks(ex, u); break;
            case "mark_task_done": markTaskDone(ex, u); break;
            case "series": series(ex); break;
            case "all_series": allSeries(ex); break;
            case "pre_populate_table": prePopulate(ex, u); break;
            case "get_profile": profile(ex, u); break;
            case "get_cases": getCases(ex, u); break;
            case "archive_case":
            case "arogya/delete_food": archive(ex, u); break;
            case "prior_case_data": priorCase(ex, u); break;
            case "arogya/search_food": searchFood(ex); break;
            case "arogya/list_food_cases": foodCases(ex, u); break;
            case "account_details": ex.json(ok(account(u), null)); break;
            case "account_update": updateAccount(ex, u); break;
            case "update_password": updatePassword(ex, u); break;
            case "users": userList(ex, u); break;
            default: return false;
        }
        return true;
    }

    static JsonObject ok(JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", message);
        o.addProperty("message", message);
        return o;
    }

    // ---- customer lookup and login/sync

    /** GET api/customers/<id>: the base URL of a customer id, {"url": ...}. */
    private void customer(Exchange ex, String id) throws IOException {
        if (!id.equalsIgnoreCase(s.customerId)) {
            ex.json(fail("Unknown customer ID: " + id));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("url", s.customerUrl(s.customerId));
        ex.json(o);
    }

    /**
     * The login/sync endpoint (config_authPath). Username + password, or google_id alone. A
     * Google id nobody has gives a reply without "user", which the app takes as "register".
     */
    private void sync(Exchange ex) throws IOException {
        String username = ex.str("username"), password = ex.str("password"), googleId = ex.str("google_id");
        String orgId = ex.str("org_identifier");
        if (!orgId.isEmpty() && !orgId.equalsIgnoreCase(optString(s.org, "identifier"))) {
            ex.json(error("Unknown organisation: " + orgId));
            return;
        }
        Store.User u;
        String keyPassword;
        boolean google = username.isEmpty() && !googleId.isEmpty();
        if (google) {
            u = s.byGoogleId(googleId);
            if (u == null) {
                JsonObject o = new JsonObject();
                o.addProperty("code", 200);
                o.addProperty("message", "No account is linked to this Google account.");
                ex.json(o);
                return;
            }
            keyPassword = Keys.randomHex(12);
            u.temporaryPasswords.add(keyPassword);
        } else {
            u = s.byLogin(username);
            if (u == null || !s.passwordOk(u, password)) {
                ex.json(error("Invalid username or password."));
                return;
            }
            keyPassword = password;
        }
        String base = ex.base();
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.add("user", userJson(u, keyPassword, google ? keyPassword : null));
        List<Integer> myGroups = Store.ids(u, "groups");
        JsonArray groups = new JsonArray();
        for (JsonElement g : s.groups) if (myGroups.contains(g.getAsJsonObject().get("id").getAsInt())) groups.add(g);
        o.add("groups", groups);
        JsonArray qs = new JsonArray();
        for (JsonElement e : s.questionnaires) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            if (!myGroups.contains(q.get("group_id").getAsInt())) continue;
            // members the app requires on every questionnaire
            if (!q.has("author")) q.addProperty("author", optString(s.org, "name"));
            if (!q.has("is_followup")) q.addProperty("is_followup", false);
            if (!q.has("icon")) q.addProperty("icon", "{base}images/questionnaire-" + q.get("id").getAsInt() + ".png");
            if (!q.has("external_url")) q.addProperty("external_url", "");
            if (!q.has("questions")) q.add("questions", new JsonArray());
            qs.add(q);
        }
        o.add("questionnaires", qs);
        JsonObject res = s.data.getAsJsonObject("resources");
        o.add("resources", res == null ? new JsonObject() : res);
        o.addProperty("public_key", s.serverPublicKey);
        ex.json(Store.rebase(o, base));
    }

    /** An error the app's JSONRequest shows as it is (its "error" text). */
    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 401);
        o.addProperty("error", message);
        return o;
    }

    private JsonObject userJson(Store.User u, String keyPassword, String temporaryPassword) {
        JsonObject j = new JsonObject();
        j.addProperty("id", u.id);
        j.addProperty("username", u.username);
        j.addProperty("password", u.hash);
        j.addProperty("email", u.email);
        j.addProperty("name", u.name);
        String[] key = Keys.encryptPrivateKey(Keys.privatePem(u.keys), keyPassword);
        j.addProperty("private_key", key[0]);
        j.addProperty("private_key_iv", key[1]);
        j.addProperty("org_identifier", optString(s.org, "identifier"));
        JsonObject config = s.orgConfig.deepCopy();
        if (u.info.has("org_config")) {
            for (Map.Entry<String, JsonElement> e : u.info.getAsJsonObject("org_config").entrySet()) config.add(e.getKey(), e.getValue());
        }
        j.add("org_config", config);
        j.addProperty("need_update_profile", Store.optBool(u.info, "need_update_profile"));
        if (u.info.has("patient_fields")) j.add("patient_fields", u.info.get("patient_fields"));
        j.addProperty("access_token", u.token);
        j.addProperty("google_id", optString(u.info, "google_id"));
        if (temporaryPassword != null) j.addProperty("temporary_password", temporaryPassword);
        j.add("groups", s.named(u, "groups"));
        j.add("facilities", s.named(u, "facilities"));
        j.add("roles", s.named(u, "roles"));
        return j;
    }

    // ---- registration and settings

    private JsonObject invite(String code) {
        JsonArray invites = s.data.getAsJsonArray("invites");
        if (invites != null) {
            for (JsonElement e : invites) if (optString(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private void inviteCode(Exchange ex) throws IOException {
        JsonObject inv = invite(ex.str("invite_code"));
        if (inv == null) {
            ex.json(fail("This invite code is not valid."));
            return;
        }
        JsonObject o = ok(null, null);
        JsonObject org = new JsonObject();
        for (String k : new String[]{"identifier", "logo", "name", "registration_messages"}) if (s.org.has(k)) org.add(k, s.org.get(k));
        o.add("organization", org);
        if (inv.has("email")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", 0);
            for (String k : new String[]{"username", "surname", "given_name", "email"}) if (inv.has(k)) user.add(k, inv.get(k));
            user.addProperty("name", (optString(inv, "given_name") + " " + optString(inv, "surname")).trim());
            user.addProperty("status", "invited");
            o.add("user", user);
        }
        ex.json(Store.rebase(o, ex.base()));
    }

    private static String codeTarget(Exchange ex) {
        String phone = ex.str("phone_number");
        return phone.isEmpty() ? ex.str("email").toLowerCase() : phone.replaceAll("\\D", "");
    }

    private void sendCode(Exchange ex) throws IOException {
        String target = codeTarget(ex);
        if (target.isEmpty()) {
            ex.json(fail("A phone number or email address is needed."));
            return;
        }
        String code = String.format("%04d", Keys.RANDOM.nextInt(10000));
        s.verificationCodes.put(target, code);
        System.out.println("[stub server] verification code for " + target + ": " + code);
        ex.json(ok(null, "A verification code has been sent to " + target + "."));
    }

    private void confirmCode(Exchange ex) throws IOException {
        String code = s.verificationCodes.get(codeTarget(ex));
        if (code != null && code.equals(ex.str("verification_code"))) {
            ex.json(ok(null, "Verified."));
        } else {
            ex.json(fail("The verification code is not correct."));
        }
    }

    /** Creates an account: the fields of ApiService.register. */
    private void register(Exchange ex) throws IOException {
        String username = ex.str("username"), email = ex.str("email"), password = ex.str("password");
        JsonObject inv = ex.str("invite_code").isEmpty() ? new JsonObject() : invite(ex.str("invite_code"));
        if (inv == null) {
            ex.json(fail("This invite code is not valid."));
        } else if (username.isEmpty() || email.isEmpty() || password.length() < 6) {
            ex.json(fail("Username, email and a password of at least 6 characters are needed."));
        } else if (s.byLogin(username) != null || s.byLogin(email) != null) {
            ex.json(fail("An account with this username or email already exists."));
        } else {
            JsonObject info = s.data.has("registration_defaults") ? s.data.getAsJsonObject("registration_defaults").deepCopy() : new JsonObject();
            for (String k : new String[]{"groups", "facilities", "roles"}) if (inv.has(k)) info.add(k, inv.get(k));
            info.addProperty("username", username);
            info.addProperty("email", email);
            for (String k : new String[]{"given_name", "surname", "phone", "google_id"}) info.addProperty(k, ex.str(k));
            Store.User u = s.addUser(info, password);
            JsonObject d = new JsonObject();
            d.addProperty("id", u.id);
            d.addProperty("username", u.username);
            d.addProperty("email", u.email);
            ex.json(ok(d, "Your account has been created."));
        }
    }

    private static JsonObject account(Store.User u) {
        JsonObject d = new JsonObject();
        d.addProperty("title", optString(u.info, "title"));
        d.addProperty("given_name", optString(u.info, "given_name"));
        d.addProperty("surname", optString(u.info, "surname"));
        d.addProperty("phone", optString(u.info, "phone"));
        d.addProperty("username", u.username);
        d.addProperty("email", u.email);
        d.addProperty("display_name", u.name);
        return d;
    }

    private void updateAccount(Exchange ex, Store.User u) throws IOException {
        String username = ex.str("username"), email = ex.str("email");
        Store.User other = s.byLogin(username);
        Store.User other2 = s.byLogin(email);
        if ((other != null && other != u) || (other2 != null && other2 != u)) {
            ex.json(fail("This username or email is used by another account."));
            return;
        }
        if (!username.isEmpty()) u.username = username;
        if (!email.isEmpty()) u.email = email;
        for (String k : new String[]{"title", "given_name", "surname", "phone"}) if (ex.param(k) != null) u.info.addProperty(k, ex.str(k));
        String name = (optString(u.info, "given_name") + " " + optString(u.info, "surname")).trim();
        if (!name.isEmpty()) u.name = name;
        ex.json(ok(account(u), "Your profile has been updated."));
    }

    private void updatePassword(Exchange ex, Store.User u) throws IOException {
        String next = ex.str("new_password");
        if (!s.passwordOk(u, ex.str("old_password"))) {
            ex.json(fail("The current password is not correct."));
        } else if (next.length() < 6) {
            ex.json(fail("The new password must have at least 6 characters."));
        } else if (!next.equals(ex.str("confirm_password"))) {
            ex.json(fail("The new passwords do not match."));
        } else {
            s.setPassword(u, next);
            ex.json(ok(null, "Your password has been changed."));
        }
    }

    private void subscribe(Exchange ex) throws IOException {
        JsonObject sub = new JsonObject();
        for (String k : new String[]{"imei", "notification_token", "agent", "application", "tzoffset", "language", "username"}) sub.addProperty(k, ex.str(k));
        s.pushSubscriptions.put(ex.str("imei"), sub);
        ex.json(ok(null, "Subscribed."));
    }

    private void latestVersion(Exchange ex) throws IOException {
        JsonObject versions = s.data.getAsJsonObject("app_versions");
        String app = ex.str("app_name");
        String v = versions == null ? "1.0.0" : versions.has(app) ? versions.get(app).getAsString() : optString(versions, "default");
        JsonObject d = new JsonObject();
        d.addProperty("latest_version", v);
        ex.json(ok(d, null));
    }

    private void userList(Exchange ex, Store.User me) throws IOException {
        Set<String> roles = new LinkedHashSet<>();
        for (String r : ex.str("roles").split(",")) if (!r.trim().isEmpty()) roles.add(r.trim());
        int facility = ex.intParam("facility_id", 0);
        JsonArray a = new JsonArray();
        for (Store.User u : s.users.values()) {
            boolean roleOk = roles.isEmpty();
            for (int r : Store.ids(u, "roles")) roleOk |= roles.contains("" + r);
            if (!roleOk || (facility > 0 && !Store.ids(u, "facilities").contains(facility))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("username", u.username);
            o.addProperty("surname", optString(u.info, "surname"));
            o.addProperty("given_name", optString(u.info, "given_name"));
            o.addProperty("name", u.name);
            o.addProperty("email", u.email);
            o.addProperty("status", "active");
            a.add(o);
        }
        ex.json(ok(a, null));
    }

    // ---- notifications

    private void notifications(Exchange ex, Store.User u) throws IOException {
        boolean unreadOnly = "false".equalsIgnoreCase(ex.str("is_read"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : s.notifications) {
            if (optInt(n, "user_id", -1) != u.id) continue;
            if (unreadOnly && Store.optBool(n, "is_read")) continue;
            mine.add(n);
        }
        mine.sort(Comparator.comparing((JsonObject n) -> optString(n, "created_at")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject n : Store.page(mine, ex.intParam("page", 1), ex.intParam("limit", 100))) {
            JsonObject v = n.deepCopy();
            v.remove("user_id");
            v.remove("updated_at");
            v.addProperty("notification_id", optString(n, "notification_id"));
            a.add(v);
        }
        JsonObject d = new JsonObject();
        d.add("notifications", a);
        d.addProperty("total", mine.size());
        d.addProperty("page", ex.intParam("page", 1));
        ex.json(Store.rebase(ok(d, null), ex.base()));
    }

    private void markRead(Exchange ex, Store.User u) throws IOException {
        String id = ex.str("id");
        int unread = 0;
        for (JsonObject n : s.notifications) {
            if (optInt(n, "user_id", -1) != u.id) continue;
            if (id.isEmpty() || id.equals(optString(n, "notification_id"))) {
                n.addProperty("is_read", true);
                Store.touch(n);
            }
            if (!Store.optBool(n, "is_read")) unread++;
        }
        JsonObject d = new JsonObject();
        d.addProperty("unread", unread);
        ex.json(ok(d, null));
    }

    // ---- patients and cases

    private JsonObject patientView(JsonObject p) {
        JsonObject v = p.deepCopy();
        int count = 0;
        for (JsonObject c : s.cases) if (optInt(c, "patient_id", -1) == optInt(p, "id", 0)) count++;
        v.addProperty("cases", count);
        return v;
    }

    /** The search shape (SearchPatientActivity): "id" is the identifier the app passes on. */
    private static JsonObject searchView(JsonObject p) {
        JsonObject v = p.deepCopy();
        v.addProperty("internal_id", optInt(p, "id", 0));
        v.addProperty("id", optString(p, "identifier"));
        return v;
    }

    private void patients(Exchange ex, Store.User u) throws IOException {
        String org = ex.str("org_identifier");
        if (!org.isEmpty() && !org.equalsIgnoreCase(optString(s.org, "identifier"))) {
            ex.json(fail("Unknown organisation: " + org));
            return;
        }
        List<JsonObject> l = Store.changed(s.patients, ex.str("last_updated_at"), p -> s.visible(u, p));
        JsonArray a = new JsonArray();
        int page = ex.intParam("page", 1);
        for (JsonObject p : Store.page(l, page, ex.intParam("limit", 100))) a.add(patientView(p));
        JsonObject d = new JsonObject();
        d.add("patients", a);
        d.addProperty("page", page);
        d.addProperty("total", l.size());
        ex.json(ok(d, null));
    }

    private boolean caseVisible(Store.User u, JsonObject c) {
        return optInt(c, "requester", -1) == u.id || s.visible(u, c);
    }

    /** A case as api/cases sends it (Case.fromJson, BaseActivity.loadCaseAndOpenQuestionnaire). */
    private static JsonObject caseView(JsonObject c) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"id", "case_uuid", "patient_id", "questionnaire_id", "facility_id", "created_at", "updated_at", "status", "archived"}) {
            if (c.has(k)) v.add(k, c.get(k));
        }
        v.add("questions", c.has("questions") ? c.get("questions") : new JsonArray());
        return v;
    }

    /** A case as saved answers (get_cases, get_profile, list_food_cases). */
    private JsonObject answersView(JsonObject c) {
        JsonObject v = new JsonObject();
        v.addProperty("case_id", optInt(c, "id", 0));
        v.addProperty("case_uuid", optString(c, "case_uuid"));
        v.addProperty("facility_id", optInt(c, "facility_id", 0));
        v.addProperty("procedure_id", optInt(c, "questionnaire_id", 0));
        JsonObject p = s.patientById(optInt(c, "patient_id", -1));
        v.addProperty("patient_id", p == null ? "" : optString(p, "identifier"));
        v.addProperty("requester", optInt(c, "requester", 0));
        v.add("questions", c.has("questions") ? c.get("questions") : new JsonArray());
        return v;
    }

    private void cases(Exchange ex, Store.User u) throws IOException {
        int caseId = ex.intParam("case_id", -1), patientId = ex.intParam("patient_id", -1);
        List<JsonObject> l = Store.changed(s.cases, ex.str("last_updated_at"), c -> caseVisible(u, c)
                && (caseId <= 0 || optInt(c, "id", 0) == caseId)
                && (patientId <= 0 || optInt(c, "patient_id", 0) == patientId));
        int page = ex.intParam("page", 1), limit = ex.intParam("limit", 50);
        JsonArray a = new JsonArray();
        for (JsonObject c : Store.page(l, page, limit)) a.add(caseView(c));
        JsonObject d = new JsonObject();
        d.add("cases", a);
        d.addProperty("page", page);
        // per-patient sync stops when page == total, so "total" counts pages
        d.addProperty("total", Math.max(1, (l.size() + limit - 1) / limit));
        ex.json(ok(d, null));
    }

    private void searchPatient(Exchange ex, Store.User u) throws IOException {
        String q = ex.str("name").toLowerCase();
        int fid = ex.intParam("fid", 0);
        JsonArray a = new JsonArray();
        for (JsonObject p : s.patients) {
            if (!s.visible(u, p) || (fid > 0 && optInt(p, "facility_id", 0) != fid)) continue;
            String hay = (optString(p, "name") + " " + optString(p, "identifier") + " " + optString(p, "phone")).toLowerCase();
            if (hay.contains(q) && a.size() < 50) a.add(searchView(p));
        }
        ex.json(ok(a, null));
    }

    private void submittedPatients(Exchange ex, Store.User u) throws IOException {
        int qid = ex.intParam("questionnaire_id", -1);
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject c : s.cases) {
            if (caseVisible(u, c) && (qid <= 0 || optInt(c, "questionnaire_id", 0) == qid)) ids.add(optInt(c, "patient_id", -1));
        }
        JsonArray a = new JsonArray();
        for (int id : ids) if (s.patientById(id) != null) a.add(searchView(s.patientById(id)));
        ex.json(ok(a, null));
    }

    private void priorCase(Exchange ex, Store.User u) throws IOException {
        JsonObject p = s.patient(ex.str("patient_identifier"));
        int qid = ex.intParam("questionnaire_id", -1);
        JsonObject last = null;
        for (JsonObject c : Store.changed(s.cases, null, c -> caseVisible(u, c) && !c.has("archived"))) {
            if (p != null && optInt(c, "patient_id", -1) == optInt(p, "id", 0) && optInt(c, "questionnaire_id", 0) == qid) {
                last = c;
                break;
            }
        }
        JsonObject d = new JsonObject();
        JsonArray answers = new JsonArray();
        if (last != null) {
            d.addProperty("case_id", optInt(last, "id", 0));
            for (JsonElement q : last.getAsJsonArray("questions")) {
                JsonObject a = new JsonObject();
                a.addProperty("question_id", optInt(q.getAsJsonObject(), "id", 0));
                a.add("value", q.getAsJsonObject().has("answer") ? q.getAsJsonObject().get("answer") : null);
                answers.add(a);
            }
        }
        d.add("questions", answers);
        ex.json(ok(d, null));
    }

    private void getCases(Exchange ex, Store.User u) throws IOException {
        int qid = ex.intParam("questionnaire_id", -1);
        JsonArray a = new JsonArray();
        for (JsonObject c : Store.changed(s.cases, null, c -> optInt(c, "requester", -1) == u.id && !c.has("archived"))) {
            if (optInt(c, "questionnaire_id", 0) == qid) a.add(answersView(c));
        }
        ex.json(ok(a, null));
    }

    /** archive_case (medication lists) and arogya/delete_food: the case is archived. */
    private void archive(Exchange ex, Store.User u) throws IOException {
        JsonObject c = s.caseById(ex.intParam("case_id", -1));
        if (c == null || !caseVisible(u, c)) {
            ex.json(fail("No such case."));
            return;
        }
        c.addProperty("archived", true);
        c.addProperty("status", "Archived");
        Store.touch(c);
        ex.json(ok(null, "The case has been archived."));
    }

    private void profile(Exchange ex, Store.User u) throws IOException {
        JsonObject last = null;
        for (JsonObject c : Store.changed(s.cases, null, c -> optInt(c, "requester", -1) == u.id && !c.has("archived"))) {
            JsonObject q = s.questionnaire(optInt(c, "questionnaire_id", 0));
            if (q != null && Store.optBool(q, "is_profile")) {
                last = c;
                break;
            }
        }
        JsonObject d = last == null ? new JsonObject() : answersView(last);
        // no profile case yet: the answers still belong to the organisation's profile questionnaire
        if (last == null) for (JsonElement q : s.questionnaires) if (Store.optBool(q.getAsJsonObject(), "is_profile")) d.add("procedure_id", q.getAsJsonObject().get("id"));
        for (String k : new String[]{"given_name", "surname", "phone", "title", "dob", "gender"}) if (u.info.has(k)) d.add(k, u.info.get(k));
        d.addProperty("email", u.email);
        d.addProperty("username", u.username);
        ex.json(ok(d, null));
    }

    /** Rows of the child questionnaire's cases for a table_header with pre_populate_table. */
    private void prePopulate(Exchange ex, Store.User u) throws IOException {
        int child = ex.intParam("questionnaire_id", -1);
        JsonObject patient = s.patient(ex.str("patient"));
        List<Integer> qids = new ArrayList<>();
        try {
            for (JsonElement col : JsonParser.parseString(ex.str("columns")).getAsJsonArray()) {
                int q = optInt(col.getAsJsonObject(), "question_id", -1);
                if (q > 0) qids.add(q);
            }
        } catch (Exception ignored) {
        }
        String[] condition = ex.str("conditions").contains("=") ? ex.str("conditions").split("=", 2) : null;
        String unique = ex.str("unique_field"), order = ex.str("order_field");
        List<JsonObject> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonObject c : Store.changed(s.cases, null, c -> caseVisible(u, c) && !c.has("archived"))) {
            if (optInt(c, "questionnaire_id", 0) != child) continue;
            if (patient != null && optInt(c, "patient_id", -1) != optInt(patient, "id", 0)) continue;
            if (condition != null && !answer(c, condition[0].replace("q", "").trim()).equalsIgnoreCase(condition[1].trim())) continue;
            if (!unique.isEmpty() && !seen.add(answer(c, unique.replace("q", "")))) continue;
            rows.add(c);
        }
        if (!order.isEmpty()) rows.sort(Comparator.comparing(c -> answer(c, order.replace("q", ""))));
        JsonArray a = new JsonArray();
        for (JsonObject c : rows) {
            JsonObject row = new JsonObject();
            row.addProperty("case_id", optInt(c, "id", 0));
            JsonArray cells = new JsonArray();
            for (int q : qids) {
                JsonObject cell = new JsonObject(), value = new JsonObject(), ans = new JsonObject();
                cell.addProperty("qid", q);
                ans.addProperty("text", answer(c, "" + q));
                value.add("answer", ans);
                cell.add("value", value);
                cells.add(cell);
            }
            row.add("data", cells);
            a.add(row);
        }
        ex.json(ok(a, null));
    }

    /** The answer text of a case's question, or "". */
    static String answer(JsonObject c, String questionId) {
        JsonArray qs = c.getAsJsonArray("questions");
        if (qs != null) {
            for (JsonElement q : qs) if (optString(q.getAsJsonObject(), "id").equals(questionId.trim())) return optString(q.getAsJsonObject(), "answer");
        }
        return "";
    }

    // ---- calendar and tasks

    private void calendar(Exchange ex, Store.User u) throws IOException {
        int caseId = ex.intParam("case_id", -1);
        List<JsonObject> l = Store.changed(s.events, ex.str("last_updated_at"), e ->
                (optInt(e, "owner_id", -1) == u.id || s.visible(u, e)) && (caseId <= 0 || optInt(e, "case_id", 0) == caseId));
        JsonArray a = new JsonArray();
        for (JsonObject e : Store.page(l, ex.intParam("page", 1), ex.intParam("limit", 100))) a.add(e);
        JsonObject d = new JsonObject();
        d.add("events", a);
        ex.json(ok(d, null));
    }

    private static final String[] EVENT_FIELDS = {"event_name", "event_description", "patient", "timezone", "event_start_date",
            "event_start_time", "event_end_date", "event_end_time", "event_type", "event_location"};

    private void updateEvent(Exchange ex, Store.User u) throws IOException {
        int id = ex.intParam("id", 0);
        JsonObject e = null;
        for (JsonObject o : s.events) if (id > 0 && optInt(o, "id", 0) == id) e = o;
        if (e == null) {
            e = new JsonObject();
            e.addProperty("id", s.nextId("events"));
            e.addProperty("owner_id", u.id);
            e.addProperty("facility_id", 0);
            e.addProperty("created_at", Store.stamp(Instant.now()));
            e.addProperty("event_location", "");
            s.events.add(e);
        }
        for (String k : EVENT_FIELDS) if (ex.param(k) != null) e.addProperty(k, ex.str(k));
        if (!ex.params("event_colors").isEmpty()) {
            JsonArray colors = new JsonArray();
            for (String c : ex.params("event_colors")) colors.add(c.replace("#", ""));
            e.add("event_colors", colors);
        }
        for (String k : new String[]{"event_reminder_hours", "event_reminder_minutes"}) if (ex.param(k) != null) e.addProperty(k, ex.intParam(k, 0));
        Store.touch(e);
        JsonObject d = new JsonObject();
        d.addProperty("id", optInt(e, "id", 0));
        ex.json(ok(d, "The event has been saved."));
    }

    private void tasks(Exchange ex, Store.User u) throws IOException {
        List<JsonObject> l = Store.changed(s.tasks, ex.str("last_updated_at"), t -> optInt(t, "owner_id", -1) == u.id);
        JsonArray a = new JsonArray();
        for (JsonObject t : Store.page(l, ex.intParam("page", 1), ex.intParam("limit", 100))) {
            JsonObject v = t.deepCopy();
            JsonObject p = s.patientById(optInt(t, "patient_id", -1));
            if (p != null) {
                JsonObject pv = new JsonObject();
                for (String k : new String[]{"dob", "gender", "surname", "given_name", "phone"}) pv.addProperty(k, optString(p, k));
                v.add("patient", pv);
            }
            a.add(v);
        }
        JsonObject d = new JsonObject();
        d.add("tasks", a);
        ex.json(ok(d, null));
    }

    private void markTaskDone(Exchange ex, Store.User u) throws IOException {
        int id = ex.intParam("id", -1);
        for (JsonObject t : s.tasks) {
            if (optInt(t, "id", 0) == id && optInt(t, "owner_id", -1) == u.id) {
                t.addProperty("task_status", "Done");
                Store.touch(t);
                ex.json(ok(null, "The task is done."));
                return;
            }
        }
        ex.json(fail("No such task."));
    }

    // ---- series tables

    private JsonObject seriesTable(int searchId) {
        for (JsonElement e : s.series) if (optInt(e.getAsJsonObject(), "search_id", -1) == searchId) return e.getAsJsonObject();
        return null;
    }

    /** Rows of a series table, of one sheet (filter tab) or of all. */
    private static List<List<String>> rows(JsonObject table, String sheet) {
        List<List<String>> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : table.getAsJsonObject("sheets").entrySet()) {
            if (sheet != null && !sheet.isEmpty() && !e.getKey().equals(sheet)) continue;
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                List<String> row = new ArrayList<>();
                for (JsonElement c : r.getAsJsonArray()) row.add(c.getAsString());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Options of one series question: the distinct values of the next column among rows matching
     * the answers so far ("data": {"0": answer0, ...}). A searchable question sends its own
     * position and its typed text, any other the position before it.
     */
    private void series(Exchange ex) throws IOException {
        JsonObject table = seriesTable(ex.intParam("search_id", -1));
        if (table == null) {
            ex.json(fail("Unknown series table."));
            return;
        }
        JsonObject answers;
        try {
            answers = JsonParser.parseString(ex.str("data").isEmpty() ? "{}" : ex.str("data")).getAsJsonObject();
        } catch (Exception e) {
            answers = new JsonObject();
        }
        boolean searchable = "true".equalsIgnoreCase(ex.str("searchable"));
        int position = ex.intParam("position", -1);
        int column = searchable ? position : position + 1;
        JsonObject translations = table.has("translations") ? table.getAsJsonObject("translations").getAsJsonObject(ex.str("lang")) : null;
        Set<String> values = new LinkedHashSet<>();
        for (List<String> row : rows(table, optString(answers, "filter_tab"))) {
            if (column < 0 || column >= row.size()) continue;
            boolean match = true;
            for (int i = 0; i < column && match; i++) {
                if (answers.has("" + i)) match = row.get(i).equalsIgnoreCase(optString(answers, "" + i));
            }
            if (searchable && answers.has("" + column)) {
                match &= row.get(column).toLowerCase().contains(optString(answers, "" + column).toLowerCase());
            }
            if (match) values.add(row.get(column));
        }
        JsonArray a = new JsonArray();
        for (String v : values) {
            JsonArray item = new JsonArray();
            item.add(v);
            item.add(translations != null && translations.has(v) ? translations.get(v).getAsString() : v);
            a.add(item);
        }
        ex.json(ok(a, null));
    }

    /** Every row of a series table, paged, as {"-1": sheet, "0": ..., "1": ...} (SeriesSyncService). */
    private void allSeries(Exchange ex) throws IOException {
        JsonObject table = seriesTable(ex.intParam("search_id", -1));
        if (table == null) {
            ex.json(fail("Unknown series table."));
            return;
        }
        List<List<String>> all = new ArrayList<>();
        for (String sheet : table.getAsJsonObject("sheets").keySet()) {
            for (List<String> row : rows(table, sheet)) {
                row.add(0, sheet);
                all.add(row);
            }
        }
        JsonArray a = new JsonArray();
        for (List<String> row : Store.page(all, ex.intParam("page", 1), ex.intParam("limit", 100))) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < row.size(); i++) o.addProperty("" + (i - 1), row.get(i));
            a.add(o);
        }
        ex.json(ok(a, null));
    }

    /** The iframe question's table (IFrameElement): rows of the patient, chosen columns only. */
    private void tableData(Exchange ex) throws IOException {
        JsonObject tables = s.data.getAsJsonObject("iframe_tables");
        JsonObject t = tables == null ? null : tables.getAsJsonObject(ex.str("procedure"));
        if (t == null) {
            ex.json(fail("Unknown table: " + ex.str("procedure")));
            return;
        }
        List<String> header = new ArrayList<>();
        for (JsonElement h : t.getAsJsonArray("header")) header.add(h.getAsString());
        List<String> included = list(ex.str("included_columns")), hidden = list(ex.str("hidden_columns"));
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            if ((included.isEmpty() || included.contains(header.get(i))) && !hidden.contains(header.get(i))) keep.add(i);
        }
        int patientColumn = header.indexOf("Patient");
        String patient = ex.str("patient");
        JsonArray h = new JsonArray(), rows = new JsonArray();
        for (int i : keep) h.add(header.get(i));
        for (JsonElement r : t.getAsJsonArray("rows")) {
            JsonArray row = r.getAsJsonArray();
            if (patientColumn >= 0 && !patient.isEmpty() && !row.get(patientColumn).getAsString().equalsIgnoreCase(patient)) continue;
            JsonArray out = new JsonArray();
            for (int i : keep) out.add(row.get(i));
            rows.add(out);
        }
        JsonObject d = new JsonObject();
        d.add("header", h);
        d.add("rows", rows);
        ex.json(ok(d, null));
    }

    private static List<String> list(String csv) {
        List<String> l = new ArrayList<>();
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    // ---- food diary

    private void searchFood(Exchange ex) throws IOException {
        String q = ex.str("name").toLowerCase();
        JsonArray a = new JsonArray();
        for (JsonElement f : s.foods) if (optString(f.getAsJsonObject(), "name").toLowerCase().contains(q)) a.add(f);
        ex.json(Store.rebase(ok(a, null), ex.base()));
    }

    /** The user's food cases whose date (question 116) falls between from_date and to_date. */
    private void foodCases(Exchange ex, Store.User u) throws IOException {
        Instant from = Store.localTime(ex.str("from_date")), to = Store.localTime(ex.str("to_date"));
        JsonArray a = new JsonArray();
        for (JsonObject c : Store.changed(s.cases, null, c -> optInt(c, "requester", -1) == u.id && !c.has("archived"))) {
            String date = answer(c, "116");
            if (date.isEmpty()) continue;
            Instant t = Store.localTime(date);
            if (!t.isBefore(from) && !t.isAfter(to)) a.add(answersView(c));
        }
        JsonObject d = new JsonObject();
        d.addProperty("expected_calorie", optInt(u.info, "expected_calorie", 2000));
        d.add("cases", a);
        ex.json(ok(d, null));
    }

    // ---- places (the Google Places web API shapes the app reads)

    private void places(Exchange ex, String api) throws IOException {
        JsonObject o = new JsonObject();
        // Every path under maps/api/place/ that does not start with "details" gets the
        // autocomplete reply shape, so a textsearch or nearbysearch request also gets
        // "predictions". Google Places answers those endpoints with "results" instead.
        if (api.startsWith("details")) {
            for (JsonElement e : s.places) {
                JsonObject p = e.getAsJsonObject();
                // Neither branch reads a "key" parameter, so requests with no API key still
                // succeed. Google Places answers REQUEST_DENIED when the key is missing or not
                // valid.
                if (!optString(p, "place_id").equals(ex.str("placeid")) && !optString(p, "place_id").equals(ex.str("place_id"))) continue;
                JsonObject location = new JsonObject(), geometry = new JsonObject(), result = new JsonObject();
                location.add("lat", p.get("lat"));
                location.add("lng", p.get("lng"));
                geometry.add("location", location);
                result.add("place_id", p.get("place_id"));
                result.add("name", p.get("name"));
                // The details result carries only place_id, name, formatted_address and
                // geometry.location, and formatted_address is copied from the stored description.
                // Google Places details returns many more fields unless a "fields" parameter
                // narrows them, and this stub ignores any "fields" parameter.
                result.add("formatted_address", p.get("description"));
                result.add("geometry", geometry);
                o.addProperty("status", "OK");
                o.add("result", result);
                ex.json(o);
                return;
            }
            o.addProperty("status", "NOT_FOUND");
        } else {
            String q = ex.str("input").toLowerCase();
            JsonArray predictions = new JsonArray();
            for (JsonElement e : s.places) {
                JsonObject p = e.getAsJsonObject();
                // An empty input lists every stored place here. Google Places autocomplete needs
                // the input parameter and answers INVALID_REQUEST without it.
                if (q.isEmpty() || optString(p, "description").toLowerCase().contains(q)) {
                    JsonObject pr = new JsonObject();
                    // Each prediction holds only description and place_id. Google Places also
                    // sends members such as structured_formatting, terms and types, which are
                    // absent here.
                    pr.add("description", p.get("description"));
                    pr.add("place_id", p.get("place_id"));
                    predictions.add(pr);
                }
            }
            o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
            o.add("predictions", predictions);
        }
        ex.json(o);
    }
}
