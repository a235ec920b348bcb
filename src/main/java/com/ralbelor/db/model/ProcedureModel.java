/*
 * Stores procedure definitions as rows of the ActiveAndroid table "Procedures" and offers static
 * queries that find them by id, group, title, code, type or flag. Several single-row lookups sort
 * by updated_at descending, so executeSingle returns the most recently updated match when several
 * rows share a key. Group queries and deletes take group ids, either passed in or found for a user
 * through User.getByUsernameOrEmail and UserGroup.getGroups, and put them in an SQL IN list.
 * Instance helpers read the JSON strings in languages and procedure: getTitle picks a title for
 * the current UserInfo language, and getSeriesV2Questions pulls out the series_v2 entries.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = ProcedureModel.TABLE_NAME)
public class ProcedureModel extends Model {

    public static final String TABLE_NAME = "Procedures";
    public static final String ID = "procedure_id";
    public static final String TITLE = "title";

    @Column(name = ID)
    public int procedureId;

    @Column(name = TITLE)
    public String title;

    @Column(name = "author")
    public String author;

    @Column(name = "group_id")
    public int groupId;

    @Column(name = "is_follow_up")
    public boolean isFollowUp;

    /**
     * JSON array of question objects; getSeriesV2Questions reads the "type" key of each element.
     */
    @Column(name = "procedure")
    public String procedure;

    @Column(name = "icon")
    public String icon;

    @Column(name = "user_name")
    public String userName;

    /**
     * Sort key for the single-row lookups, so the largest value wins when several rows match.
     */
    @Column(name = "updated_at")
    public long updatedAt;

    @Column(name = "is_release")
    public boolean isRelease;

    @Column(name = "facility_id")
    public int facilityId;

    /**
     * JSON array of objects with "field", "lang" and "text" keys, read by getTitle.
     */
    @Column(name = "languages")
    public String languages;

    @Column(name = "tooltip")
    public String tooltip;

    @Column(name = "notification_config")
    public String notificationConfig; // notification configuration

    @Column(name = "notification_message")
    public String notificationMessage; // notification message

    /**
     * First sort key of getFormByGroups, getByGroups and getByGroup, with title as the
     * tie-breaker.
     */
    @Column(name = "order_number")
    public int orderNumber; // order number, default 0

    @Column(name = "type")
    public String type;

    @Column(name = "search_placeholder")
    public String searchPlaceholder;

    @Column(name = "id_placeholder")
    public String idPlaceHolder;

    @Column(name = "view_only")
    public boolean viewOnly;

    @Column(name = "first_time_open")
    public boolean firstTimeOpen;

    @Column(name = "new_ui")
    public boolean newUI;

    /**
     * Last fallback in getSchedule, used after the code and title lookups both return null.
     */
    @Column(name = "is_calendar")
    public boolean isCalendar;

    @Column(name = "code")
    public String code;

    @Column(name = "upload_only")
    public boolean isUploadOnly;

    @Column(name = "is_profile")
    public boolean isProfile;

    @Column(name = "hidden")
    public boolean hidden;

    @Column(name = "pre_submit_script")
    public String preSubmitScript;

    @Column(name = "external_url")
    public String externalUrl;

    @Column(name = "next_questionnaire_id")
    public int nextQuestionnaireId;

    @Column(name = "patient_id_option")
    public String patientIdOption;

    public ProcedureModel() {
    }

    /**
     * Sets only these seven fields; every other column keeps its Java default (0, false or null)
     * unless it is assigned before save.
     */
    public ProcedureModel(String title, String author, int groupId, boolean isFollowUp, String userName, String procedure, String icon) {
        this.title = title;
        this.author = author;
        this.groupId = groupId;
        this.isFollowUp = isFollowUp;
        this.userName = userName;
        this.procedure = procedure;
        this.icon = icon;
    }

    /**
     * Returns null when no row has this procedure id; when several do, the one with the largest
     * updated_at is returned, and canAccess relies on that row.
     */
    public static ProcedureModel getById(int id) {
        return new Select()
                .from(ProcedureModel.class)
                .where(ID + " = ?", id)
                .orderBy("updated_at DESC")
                .executeSingle();
    }

    /**
     * Unlike the one-argument overload this query has no ordering, so when several rows match,
     * SQLite decides which one comes back.
     */
    public static ProcedureModel getById(int id, int groupId) {
        return new Select()
                .from(ProcedureModel.class)
                .where(ID + " = ? AND group_id = ?", id, groupId)
                .executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(ProcedureModel.class).execute();
    }

    /**
     * The ids are joined with commas inside parentheses, for example [3, 7] becomes "(3,7)", and
     * every row whose group_id is outside that list is removed.
     */
    public static void deleteNotInGroups(List<Integer> groups) {
        String values = String.format("(%s)", TextUtils.join(",", groups));

        new Delete().from(ProcedureModel.class).where("group_id NOT IN " + values).execute();
    }

    /**
     * Nothing is deleted when the user is not found or has no groups; otherwise groups 2 and 5
     * give "(2, 5)", and all procedures in those groups are removed for every user_name.
     */
    public static void deleteByUser(String userName) {
        User user = User.getByUsernameOrEmail(userName);
        if (user != null) {
            List<Group> groups = UserGroup.getGroups(user.userId);
            if (groups != null && !groups.isEmpty()) {
                String values = "(" + groups.get(0).groupId;
                for (int i = 1; i < groups.size(); ++i) {
                    values += ", " + groups.get(i).groupId;
                }
                values += ")";

                new Delete().from(ProcedureModel.class).where("group_id IN " + values).execute();
            }
        }
    }

    /**
     * Runs one query per group id and appends the results in the order of the list, so an empty
     * list gives an empty result; user_name and icon must match exactly.
     */
    public static List<ProcedureModel> getByGroupId(List<Integer> groups, String userName, String icon) {
        List<ProcedureModel> result = new LinkedList<>();

        for (int id : groups) {
            List<ProcedureModel> d = new Select().from(ProcedureModel.class)
                    .where("group_id = ? AND user_name = ? AND icon = ?", id, userName, icon)
                    .execute();

            if (d != null) {
                result.addAll(d);
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when groups is null or empty, so callers must check for it.
     * LIKE 'Form:%' keeps titles that start with "Form:", ignoring ASCII case under SQLite's
     * default LIKE.
     */
    public static List<ProcedureModel> getFormByGroups(List<Group> groups) {
        if (groups == null || groups.isEmpty())
            return null;

        String values = "(" + groups.get(0).groupId;

        for (int i = 1; i < groups.size(); ++i) {
            values += ", " + groups.get(i).groupId;
        }

        values += ")";

        return new Select().from(ProcedureModel.class)
                .where("title LIKE \'Form:%\' AND group_id IN " + values)
                .orderBy("order_number ASC, title ASC")
                .execute();
    }

    /**
     * Same IN list and ordering as getFormByGroups, without the title filter; it also returns null
     * for null or empty input.
     */
    public static List<ProcedureModel> getByGroups(List<Group> groups) {
        if (groups == null || groups.isEmpty())
            return null;

        String values = "(" + groups.get(0).groupId;

        for (int i = 1; i < groups.size(); ++i) {
            values += ", " + groups.get(i).groupId;
        }

        values += ")";

        return new Select().from(ProcedureModel.class)
                .where("group_id IN " + values)
                .orderBy("order_number ASC, title ASC")
                .execute();
    }

    /**
     * A LIKE pattern without wildcards acts as an equality test that ignores ASCII case, so
     * "Patient_Record" also matches because "_" matches any single character.
     */
    public static ProcedureModel getPatientRecord() {
        return new Select().from(ProcedureModel.class)
                .where("type LIKE ?", "patient_record")
                .orderBy("updated_at DESC")
                .executeSingle();
    }

    /**
     * Has no ordering, unlike getPatientRecord, so with several tutorial rows the one returned is
     * up to SQLite.
     */
    public static ProcedureModel getTutorial() {
        return new Select().from(ProcedureModel.class)
                .where("type LIKE ?", "tutorial")
                .executeSingle();
    }

    /**
     * Returns true only when the user exists, has at least one group, the procedure exists, and
     * the procedure's group_id equals one of those group ids; any failed step returns false.
     */
    public static boolean canAccess(String userName, int procedureId) {
        User user = User.getByUsernameOrEmail(userName);
        if (user == null) {
            return false;
        }
        List<Group> groups = UserGroup.getGroups(user.userId);
        if (groups == null || groups.isEmpty()) {
            return false;
        }

        ProcedureModel procedure = getById(procedureId);
        if (procedure == null) {
            return false;
        }

        for (Group group : groups) {
            if (group.groupId == procedure.groupId)
                return true;
        }

        return false;
    }

    /**
     * Returns the "text" of the first languages entry whose field is "name" and whose lang equals
     * UserInfo.getLanguage() ignoring case, for example [{"field":"name","lang":"fr","text":"X"}]
     * with language "FR" gives "X". A matching entry with no "text" key gives "" through
     * optString. Empty or malformed JSON, or no match, falls back to title.
     */
    public String getTitle() {

        if (!TextUtils.isEmpty(languages)) {

            try {
                JSONArray array = new JSONArray(languages);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);

                    if (object != null && "name".equals(object.optString("field"))
                            && UserInfo.getLanguage().equalsIgnoreCase(object.optString("lang"))) {
                        return object.optString("text");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return title;
    }

    /**
     * The name is used as a LIKE pattern, so the match ignores ASCII case and the newest matching
     * row is returned.
     */
    public static ProcedureModel getByName(String name) {
        return new Select().from(ProcedureModel.class)
                .where("title LIKE ?", name)
                .orderBy("updated_at DESC")
                .executeSingle();
    }

    public static ProcedureModel getByCode(String code) {
        return new Select().from(ProcedureModel.class)
                .where("code LIKE ?", code)
                .orderBy("updated_at DESC")
                .executeSingle();
    }

    /**
     * Tries code "schedule", then title "Schedule", then the newest row with is_calendar set, and
     * returns the first hit or null.
     */
    public static ProcedureModel getSchedule() {
        ProcedureModel res = getByCode("schedule");
        if (res == null) {
            res = getByName("Schedule");
            if (res == null) {
                res = new Select().from(ProcedureModel.class)
                        .where("is_calendar = ? ", 1)
                        .orderBy("updated_at DESC")
                        .executeSingle();
            }
        }

        return res;
    }

    /**
     * The condition icon <> 'null' drops rows whose icon is the text "null", and rows whose icon
     * is SQL NULL are dropped as well, because a comparison with NULL is never true.
     */
    public static List<ProcedureModel> getByGroup(int groupId) {
        return new Select().from(ProcedureModel.class)
                .where("group_id = ? AND icon <> ?", groupId, "null")
                .orderBy("order_number ASC, title ASC")
                .execute();
    }

    /**
     * Returns the newest row flagged is_profile, or null.
     */
    public static ProcedureModel getProfile() {
        return new Select().from(ProcedureModel.class)
                .where("is_profile = ?", 1)
                .orderBy("updated_at DESC")
                .executeSingle();
    }

    /**
     * Collects the top-level elements of procedure whose "type" is "series_v2", in array order. If
     * an element is not an object, getJSONObject throws; the exception is logged and sent to
     * Crashlytics, and the matches found before it are still returned. An empty procedure gives an
     * empty list.
     */
    public List<JSONObject> getSeriesV2Questions() {
        List<JSONObject> items = new ArrayList<>();

        if (!TextUtils.isEmpty(procedure)) {

            try {
                JSONArray array = new JSONArray(procedure);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if ("series_v2".equals(object.optString("type"))) {
                        items.add(object);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return items;
    }

}
