/*
 * Maps patient rows to and from the server's JSON and answers the list, search, count and pruning
 * queries on them. The sync path turns each JSON record into ContentValues through fromJson and
 * wraps them in ContentProviderOperations for PatientProvider. Screens read rows through the
 * static Select queries. Both paths meet in the same columns, each named once by a constant.
 * Questionnaire answers come in through setValueForField, which also keeps the display name in
 * step with the given name and surname. updated_at drives paging, the per-user sync watermark and
 * the pruning of old rows.
 */
package com.ralbelor.db.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.ralbelor.sync.provider.PatientProvider;
import com.ralbelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A patient synced from the server (api/patients) into the table PatientProvider exposes.
 * patient_id is the server's id; identifier is the patient's id shown to staff.
 */
@Table(name = Patient.TABLE_NAME)
public class Patient extends Model {
    public static final String TABLE_NAME = "Patient";
    public static final String ID = "patient_id";
    public static final String IDENTIFIER = "identifier";
    public static final String NAME = "name";
    public static final String GIVEN_NAME = "given_name";
    public static final String SURNAME = "surname";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String DOB = "dob";
    public static final String GENDER = "gender";
    public static final String STATUS = "status";
    public static final String FACILITY_ID = "facility_id";
    public static final String UPDATED_AT = "updated_at";
    public static final String LAST_UPDATED_CASE = "last_updated_case";
    public static final String USER_ID = "user_id";

    @Column(name = ID)
    private long patientId;
    @Column(name = IDENTIFIER)
    private String identifier;
    @Column(name = NAME)
    private String name;
    @Column(name = GIVEN_NAME)
    private String givenName;
    @Column(name = SURNAME)
    private String surname;
    @Column(name = PHONE)
    private String phone;
    @Column(name = EMAIL)
    private String email;
    @Column(name = DOB)
    private String dob;
    @Column(name = GENDER)
    private String gender;
    @Column(name = STATUS)
    private String patientStatus;
    @Column(name = FACILITY_ID)
    private int facilityId;
    /**
     * fromJson writes this column as epoch milliseconds, which is what searchPatients compares
     * against.
     */
    @Column(name = UPDATED_AT)
    private Date updatedAt;
    @Column(name = LAST_UPDATED_CASE)
    private long lastUpdatedCase;
    /**
     * The id of the user whose sync brought the row in; getLastUpdatedTime filters on it.
     */
    @Column(name = USER_ID)
    public int userId;

    public long getPatientId() {
        return patientId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getPatientStatus() {
        return patientStatus;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public long getLastUpdatedCase() {
        return lastUpdatedCase;
    }

    public void setLastUpdatedCase(long lastUpdatedCase) {
        this.lastUpdatedCase = lastUpdatedCase;
    }

    /**
     * The patient's cases, newest first (see Case.getByPatientId).
     */
    public List<Case> getCases() {
        // Both ids are passed, so cases can be found by either one.
        return Case.getByPatientId(patientId, identifier);
    }

    /**
     * Sets the property a questionnaire question maps to with its "field" (e.g. "name", "phone",
     * "dob"). Unknown fields are ignored.
     */
    public void setValueForField(String field, String value) {
        // Taken before the change, so a name typed on its own can be told apart from one built
        // from the parts.
        String previousJoinedName = joinedName();
        // Matching is on the lower-cased field, so "Phone" and "phone" both set phone.
        switch (field.toLowerCase()) {
            case "id":
            case IDENTIFIER:
                identifier = value;
                break;
            case NAME:
                name = value;
                break;
            case GIVEN_NAME:
            case "first_name":
                givenName = value;
                break;
            case SURNAME:
            case "last_name":
                surname = value;
                break;
            case PHONE:
                phone = value;
                break;
            case EMAIL:
                email = value;
                break;
            case DOB:
                dob = value;
                break;
            case GENDER:
                gender = value;
                break;
            case STATUS:
                patientStatus = value;
                break;
            default:
                break;
        }
        // The name is rebuilt only when it is empty or still equals the old joined name, and there
        // is at least one part to join. For example, with given name "X" and name "X", setting
        // surname "Y" gives "X Y"; a name typed as "Z" is kept.
        if ((TextUtils.isEmpty(name) || name.equals(previousJoinedName))
                && (!TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(surname))) {
            name = joinedName();
        }
    }

    private String joinedName() {
        // Null parts count as empty and trim drops the spare space, so a surname "Y" on its own
        // gives "Y".
        return ((givenName != null ? givenName : "") + " " + (surname != null ? surname : "")).trim();
    }

    /**
     * The name with the date of birth and gender when known, e.g. "Max Miller (1980-04-12, Male)".
     */
    @Override
    public String toString() {
        List<String> details = new ArrayList<>();
        if (!TextUtils.isEmpty(dob)) details.add(dob);
        if (!TextUtils.isEmpty(gender)) details.add(gender);
        String text = name != null ? name : "";
        // Without dob and gender only the name is returned, with no empty parentheses; a null name
        // counts as "".
        return details.isEmpty() ? text : text + " (" + TextUtils.join(", ", details) + ")";
    }

    public static Patient getById(long patientId) {
        return new Select().from(Patient.class).where(ID + " = ?", patientId).executeSingle();
    }

    public static Patient getByIdentifier(String identifier) {
        return new Select().from(Patient.class).where(IDENTIFIER + " = ?", identifier).executeSingle();
    }

    /**
     * A page of patients updated before date (newest first), limited to the given statuses when
     * there are any.
     */
    public static List<Patient> getPatients(Date date, int limit, List<String> statuses) {
        // A null query adds no text filter.
        return searchPatients(null, date, limit, statuses);
    }

    /**
     * Like getPatients, limited to patients whose name, identifier or phone contains query.
     */
    public static List<Patient> searchPatients(String query, Date date, int limit, List<String> statuses) {
        Where where = new Where();
        if (!TextUtils.isEmpty(query)) {
            // Wrapped in % on both sides, so the query matches anywhere in the name, identifier or
            // phone.
            String like = "%" + query + "%";
            where.add("(" + NAME + " LIKE ? OR " + IDENTIFIER + " LIKE ? OR " + PHONE + " LIKE ?)", like, like, like);
        }
        // Compared as epoch milliseconds. Passing the oldest updated_at of the previous page
        // returns the next page.
        if (date != null) {
            where.add(UPDATED_AT + " < ?", date.getTime());
        }
        // Null or empty statuses means no status filter. LOWER is applied only to the column, so
        // the statuses passed in must already be lower case to match.
        if (statuses != null && !statuses.isEmpty()) {
            List<String> marks = new ArrayList<>();
            // One placeholder per status; two statuses give "IN (?,?)". statuses.toArray() is an
            // Object[], so it spreads into the varargs as one argument per placeholder.
            for (int i = 0; i < statuses.size(); i++) {
                marks.add("?");
            }
            where.add("LOWER(" + STATUS + ") IN (" + TextUtils.join(",", marks) + ")", statuses.toArray());
        }
        From from = new Select().from(Patient.class);
        // With no conditions, where() is never called and every row is a candidate.
        if (where.clause.length() > 0) {
            from = from.where(where.clause.toString(), where.args.toArray());
        }
        // Newest first; limit sets the page size.
        return from.orderBy(UPDATED_AT + " DESC").limit(limit).execute();
    }

    public static int getPatientCount() {
        // Counts every row, whichever user it belongs to.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        try {
            // An empty result gives 0; the finally block closes the cursor either way.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The newest updated_at of the signed-in user's patients, or 0 when there is none.
     */
    public static long getLastUpdatedTime() {
        // With nobody signed in, the query uses user id 0.
        int userId = UserInfo.getUserLoggedIn() != null ? UserInfo.getUserLoggedIn().userId : 0;
        // Only the newest row is read. In descending order SQLite puts NULL updated_at last.
        Patient patient = new Select().from(Patient.class)
                .where(USER_ID + " = ?", userId)
                .orderBy(UPDATED_AT + " DESC").limit(1).executeSingle();
        if (patient != null && patient.updatedAt != null) {
            return patient.updatedAt.getTime();
        }
        return 0;
    }

    /**
     * Keeps the table at no more than 20000 rows, dropping those updated longest ago, as
     * Case.checkToDeleteOldData does.
     */
    public static void checkToDeleteOldData() {
        try {
            int limit = 20000;
            int count = getPatientCount();
            Log.i("Patient", "record count: " + count);
            // For example, 20150 rows give deleteCount 150, and the 150 rows with the smallest
            // updated_at are removed. At or below the limit nothing is deleted.
            if (count > limit) {
                int deleteCount = count - limit;
                // Id is the row id column that ActiveAndroid's Model adds.
                String sql = String.format("DELETE FROM %s WHERE Id IN (SELECT Id FROM %s ORDER BY %s ASC LIMIT %s)",
                        TABLE_NAME, TABLE_NAME, UPDATED_AT, deleteCount);
                ActiveAndroid.execSQL(sql);
                Log.i("Patient", "deleted count: " + deleteCount);
            }
        } catch (Exception ex) {
            // Failures are only printed, so the caller carries on.
            ex.printStackTrace();
        }
    }

    /**
     * An insert operation for a batch applied through PatientProvider, with values from fromJson.
     */
    public static ContentProviderOperation insert(int userId, JSONObject json) throws JSONException {
        return ContentProviderOperation
                .newInsert(PatientProvider.CONTENT_URI)
                .withValues(fromJson(userId, json))
                .build();
    }

    /**
     * The row to update is picked by this instance's identifier. The date the cases were last
     * synced is kept.
     */
    public ContentProviderOperation update(int userId, JSONObject json) throws JSONException {
        // The selection uses this instance's identifier, not the JSON's. An identifier changed on
        // the server is therefore written into the row found by the old one.
        return ContentProviderOperation
                .newUpdate(PatientProvider.CONTENT_URI)
                .withSelection(IDENTIFIER + " = ?", new String[]{identifier})
                .withValues(fromJson(userId, json))
                .build();
    }

    /**
     * "identifier" is required. updated_at is read in the device's time zone, as
     * PatientSyncAdapter compares it; dates are stored as epoch milliseconds.
     */
    public static ContentValues fromJson(int userId, JSONObject data) throws JSONException {
        // LAST_UPDATED_CASE is never put, which is how an update leaves that column alone.
        ContentValues values = new ContentValues();
        // A missing id becomes 0.
        values.put(ID, data.optLong("id"));
        // Throws when "identifier" is absent, and the whole operation fails.
        values.put(IDENTIFIER, data.getString("identifier"));
        values.put(NAME, optString(data, "name"));
        values.put(GIVEN_NAME, optString(data, "given_name"));
        values.put(SURNAME, optString(data, "surname"));
        values.put(PHONE, optString(data, "phone"));
        values.put(EMAIL, optString(data, "email"));
        values.put(DOB, optString(data, "dob"));
        values.put(GENDER, optString(data, "gender"));
        values.put(STATUS, optString(data, "status"));
        values.put(FACILITY_ID, data.optInt("facility_id"));
        String updated = optString(data, "updated_at");
        // When the text is missing or DateUtil returns null, the column is left out. An insert
        // then stores no value, and an update keeps the old one.
        Date updatedAt = updated != null ? DateUtil.stringToDateWithoutTimeZone(updated, DateUtil.DATE_TIME_FORMAT) : null;
        if (updatedAt != null) {
            values.put(UPDATED_AT, updatedAt.getTime());
        }
        // Each row carries the syncing user's id, which getLastUpdatedTime filters on.
        values.put(USER_ID, userId);
        return values;
    }

    private static String optString(JSONObject data, String key) {
        // isNull is true both for an absent key and for JSON null, so both give null rather than
        // text.
        return data.isNull(key) ? null : data.optString(key);
    }

    public static void deleteAll() {
        new Delete().from(Patient.class).execute();
    }

    /**
     * The where clause and its arguments, built up part by part.
     */
    private static class Where {
        /**
         * The parts are joined with AND, and args stay in the order of their placeholders.
         */
        final StringBuilder clause = new StringBuilder();
        final List<Object> args = new ArrayList<>();

        void add(String part, Object... partArgs) {
            // AND goes only between parts, never before the first.
            if (clause.length() > 0) {
                clause.append(" AND ");
            }
            clause.append(part);
            for (Object arg : partArgs) {
                args.add(arg);
            }
        }
    }
}
