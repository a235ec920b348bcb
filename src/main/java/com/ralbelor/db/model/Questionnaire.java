/*
 * Stores questionnaire answers as rows of "Questionnaires", each tied to a facility, patient,
 * procedure and user, with optional links to a parent procedure, case, upload or parent
 * questionnaire. Static helpers select or delete rows by those keys; list queries have no
 * ordering, and single lookups return whichever matching row SQLite yields, or null. The link
 * fields default to -1, and case_uuid defaults to "", for objects created in Java before they are
 * set.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Questionnaires")
public class Questionnaire extends Model {

    @Column(name = "facility_id")
    public int facilityId;

    @Column(name = "patient_id")
    public String patientId;

    @Column(name = "procedure_id")
    public int procedureId;

    @Column(name = "parent_procedure_id")
    public int parentProcedureId;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "answers")
    public String answers;

    @Column(name = "resources")
    public String resources;

    /**
     * Stays -1 until a case is assigned, so rows saved without one all share -1 and match
     * getByCaseId(-1) and deleteByCaseId(-1).
     */
    @Column(name = "case_id")
    public int caseId = -1;

    @Column(name = "upload_info")
    public String uploadInfo;

    @Column(name = "case_uuid")
    public String caseUUid = "";

    /**
     * -1 until a parent upload is set; getByParentUpload matches on this value.
     */
    @Column(name = "parent_upload_id")
    public long parentUploadId = -1;

    /**
     * -1 until a parent questionnaire is set; getByParentQuestionnaireId matches on this value.
     */
    @Column(name = "parent_questionnaire_id")
    public long parentQuestionnaireId = -1;

    public Questionnaire() {
    }

    /**
     * Leaves parentProcedureId at 0 and the case and parent links at their defaults.
     */
    public Questionnaire(int facilityId, String patientId, int procedureId, String userName, String answers) {
        this.facilityId = facilityId;
        this.patientId = patientId;
        this.procedureId = procedureId;
        this.userName = userName;
        this.answers = answers;
    }

    /**
     * Returns every row for this patient and procedure pair.
     */
    public static List<Questionnaire> getByPatientAndProcedure(String patientId, int procedureId) {
        return new Select()
                .from(Questionnaire.class)
                .where("patient_id = ? AND procedure_id = ?", patientId, procedureId)
                .execute();
    }

    /**
     * Only one row comes back even if several share the case id.
     */
    public static Questionnaire getByCaseId(int caseId) {
        return new Select()
                .from(Questionnaire.class)
                .where("case_id = ? ", caseId)
                .executeSingle();
    }

    /**
     * Filters on procedure id alone, so it can return a row of any patient or user.
     */
    public static Questionnaire getByProcedureId(int procedureId) {
        return new Select()
                .from(Questionnaire.class)
                .where("procedure_id = ?", procedureId)
                .executeSingle();
    }

    /**
     * Matches only rows with all three values: parent procedure, procedure and patient.
     */
    public static List<Questionnaire> getByParentProcedureAndPatient(int parentProcedureId, int procedureId, String patientId) {
        return new Select()
                .from(Questionnaire.class)
                .where("parent_procedure_id = ? AND procedure_id = ? AND patient_id = ?", parentProcedureId, procedureId, patientId)
                .execute();
    }

    public static List<Questionnaire> getByParentUpload(long parentUploadId) {
        return new Select()
                .from(Questionnaire.class)
                .where("parent_upload_id = ?", parentUploadId)
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(Questionnaire.class).execute();
    }

    /**
     * The arguments come in the order procedureId, patientId, but the where clause binds patientId
     * first, so the bind order must follow the clause.
     */
    public static void delete(int procedureId, String patientId) {
        new Delete()
                .from(Questionnaire.class)
                .where("patient_id = ? AND procedure_id = ?", patientId, procedureId)
                .execute();
    }

    public static void deleteByCaseId(int caseId) {
        new Delete()
                .from(Questionnaire.class)
                .where("case_id = ?", caseId)
                .execute();
    }

    public static List<Questionnaire> getByParentQuestionnaireId(long id) {
        return new Select()
                .from(Questionnaire.class)
                .where("parent_questionnaire_id = ?", id)
                .execute();
    }
}
