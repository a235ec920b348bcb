/*
 * Maps one case row of the CaseData table through ActiveAndroid, holding patient, questionnaire
 * and facility ids, timestamps, the answered questions as JSON text, and flags for owner and local
 * changes. Static queries find a case by its server id, give the newest synced update time for the
 * logged-in user, list a patient's cases, and trim the table to 20000 rows. fromJson turns a
 * server JSON object into ContentValues, which insert and update wrap in ContentProviderOperations
 * aimed at CaseProvider.CONTENT_URI. questionnaireName is not a column and is filled in only by
 * getByPatientId.
 */
package com.ralbelor.db.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.app.UserInfo;
import com.ralbelor.sync.provider.CaseProvider;
import com.ralbelor.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Case.TABLE_NAME)
public class Case extends Model {
    public static final String TABLE_NAME = "CaseData";
    public static final String ID = "case_id";
    public static final String LOCAL_ID = "Id";
    public static final String _ID = "_id";
    public static final String PATIENT_ID = "patient_id";
    public static final String QUESTIONNAIRE_ID = "questionnaire_id";
    public static final String UPDATED_AT = "updated_at";
    public static final String FACILITY_ID = "facility_id";
    public static final String QUESTIONS = "questions";
    public static final String PATIENT_IDENTIFIER = "patient_identifier";

    /**
     * Holds the server's id, read from the JSON key "id"; it is separate from ActiveAndroid's own
     * primary key in the "Id" column (LOCAL_ID).
     */
    @Column(name = ID)
    private long caseId;
    @Column(name = PATIENT_ID)
    private long patientId;
    @Column(name = "user_id")
    public int userId;
    @Column(name = QUESTIONNAIRE_ID)
    private int questionnaireId;
    @Column(name = FACILITY_ID)
    private int facilityId;
    @Column(name = "created_at")
    private Date createAt;
    @Column(name = UPDATED_AT)
    private Date updatedAt;
    @Column(name = QUESTIONS)
    private String questions;

    @Column(name = "event_local_id")
    public long eventLocalId;
    /**
     * True for rows changed on the device; setUpdatedAt and fromJson set it, and
     * getLastUpdatedTime skips such rows.
     */
    @Column(name = "is_local")
    public boolean isLocal;

    private String questionnaireName;

    @Column(name = PATIENT_IDENTIFIER)
    private String patientIdentifier;

    public long getCaseId() {
        return caseId;
    }

    public void setCaseId(long caseId) {
        this.caseId = caseId;
    }

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public int getQuestionnaireId() {
        return questionnaireId;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Changing the timestamp also marks the row as local and stamps the logged-in user's id, so
     * the result of getUserLoggedIn must not be null when this is called.
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        this.isLocal = true;
        this.userId = UserInfo.getUserLoggedIn().userId;
    }

    public String getQuestions() {
        return questions;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public String getQuestionnaireName() {
        return questionnaireName;
    }

    public String getPatientIdentifier() {
        return patientIdentifier;
    }

    public void setPatientIdentifier(String patientIdentifier) {
        this.patientIdentifier = patientIdentifier;
    }

    public void setQuestionnaireName(String questionnaireName) {
        this.questionnaireName = questionnaireName;
    }


    /**
     * Matches on the server id column case_id, not on the local Id; executeSingle returns null
     * when nothing matches.
     */
    public static Case getById(long id){
        return new Select().from(Case.class).where(ID + " = ?", id).executeSingle();
    }

    /**
     * Gives the newest updated_at in milliseconds among this user's rows not flagged local; the
     * boolean is stored as an integer, hence the comparison with 1. It returns 0 when no row
     * matches or its timestamp is null.
     */
    public static long getLastUpdatedTime() {
        int userId = UserInfo.getUserLoggedIn().userId;
        Case _case = new Select().from(Case.class)
                .where("is_local != ? AND user_id = ?", 1, userId)
                .orderBy("updated_at DESC").limit(1).executeSingle();
        if(_case != null && _case.updatedAt != null) {
            return _case.updatedAt.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Keeps at most 20000 rows by deleting those with the oldest updated_at; for 20350 rows,
     * deleteCount is 350 and the subquery picks those 350 local Ids. Any exception is printed and
     * swallowed, so callers go on as before.
     */
    public static void checkToDeleteOldData() {
        try {
            int limit = 20000;
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) as total FROM " + Case.TABLE_NAME, null);
            // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is
            // sound.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            Log.i("Case", "record count: " + count);

            if(count > limit) {
                int deleteCount = count - limit;
                // drop the oldest records beyond the limit
                String sql = String.format("DELETE FROM %s WHERE %s IN (SELECT id FROM %s ORDER BY %s ASC LIMIT %s)",
                        Case.TABLE_NAME, Case.LOCAL_ID, Case.TABLE_NAME, Case.UPDATED_AT, deleteCount);

                ActiveAndroid.execSQL(sql);

                Log.i("Case", "deleted count: " + deleteCount);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a positive id, a row matches either by that patient_id or, when the row itself has no
     * positive patient_id, by patientIdentifier; with id of 0 or below, only the identifier is
     * used. Results come newest first.
     */
    public static List<Case> getByPatientId(long id , String patientIdentifier) {
        List<Case> list = null;
        if(id > 0) {
            list = new Select().from(Case.class)
                    .where("(patient_id > 0 AND patient_id = ?) OR (patient_id <= 0 AND patient_identifier = ?)", id, patientIdentifier)
                    .orderBy(UPDATED_AT + " DESC").execute();
        } else {
            list = new Select().from(Case.class).where(Case.PATIENT_IDENTIFIER + " = ?", patientIdentifier)
                    .orderBy(UPDATED_AT + " DESC").execute();
        }


        // Each case then gets the title of the ProcedureModel whose id equals its questionnaireId,
        // which costs one lookup per case; the name stays null when no procedure is found.
        if(list != null) {
            for(Case c : list) {
                ProcedureModel procedure = ProcedureModel.getById(c.questionnaireId);
                if(procedure != null) {
                    c.setQuestionnaireName(procedure.getTitle());
                }
            }
        }

        return list;
    }

    /**
     * Only builds the operation; nothing is written until it is applied through the content
     * resolver.
     */
    public static ContentProviderOperation insert(JSONObject objectData, int userId, boolean isLocal) throws JSONException {
        ContentProviderOperation builder = ContentProviderOperation
                .newInsert(CaseProvider.CONTENT_URI)
                .withValues(fromJson(objectData, userId, isLocal))
                .build();
        return builder;
    }

    /**
     * The selection uses this instance's caseId, while the values, including case_id, come from
     * the JSON object.
     */
    public ContentProviderOperation update(JSONObject objectData, int userId, boolean isLocal) throws JSONException{
        ContentProviderOperation builder = ContentProviderOperation
                .newUpdate(CaseProvider.CONTENT_URI)
                .withSelection(Case.ID + "='" + caseId+ "'", null)
                .withValues(fromJson(objectData, userId, isLocal))
                .build();
        return builder;
    }

    /**
     * Absent numeric keys become 0 through optLong and optInt. Dates are parsed with the pattern
     * and stored as epoch milliseconds; a null or unparseable date is left out, so an update keeps
     * the stored value. Questions are stored only when the key holds a JSON array.
     */
    public static ContentValues fromJson(JSONObject data, int userId, boolean isLocal) {

        ContentValues values = new ContentValues();
        values.put(Case.ID, data.optLong("id"));

        values.put(Case.PATIENT_ID, data.optLong("patient_id"));

        values.put(Case.QUESTIONNAIRE_ID, data.optInt("questionnaire_id"));
        values.put(Case.FACILITY_ID, data.optInt("facility_id"));

        Date createdAt;
        if(!data.isNull("created_at")) {

            createdAt = DateUtil.stringToDate(data.optString("created_at"), "yyyy-MM-dd'T'HH:mm:ss");
            if(createdAt != null) {
                values.put("created_at", createdAt.getTime());
            }
        }

        if(!data.isNull("updated_at")) {

            // createdAt is reused here to hold the parsed updated_at value.
            createdAt = DateUtil.stringToDate(data.optString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
            if(createdAt != null) {
                values.put(Case.UPDATED_AT, createdAt.getTime());
            }
        }

        JSONArray array = data.optJSONArray("questions");
        if(array != null) {
            values.put(Case.QUESTIONS, array.toString());
        }

        values.put("is_local", isLocal);
        values.put("user_id", userId);

        return values;
    }

    /**
     * Deletes every row, whatever its user.
     */
    public static void deleteAll() {
        new Delete().from(Case.class).execute();
    }
}
