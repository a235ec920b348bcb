/*
 * Persists upload jobs in the Uploads table and provides the queries that drive them by status.
 * Each row records who submitted what, its size, progress percentage, timestamps and a status
 * string from Status. The lookups pick out pending, error or child uploads, and removeOldUploads
 * prunes finished and stale writing rows. The id column is named _id, the name Android cursor
 * adapters expect, and fromCursor rebuilds a row from such a cursor.
 */
package com.ralbelor.db.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "Uploads", id = "_id")
public class Upload extends Model {

    public static final String USERNAME = "username";
    public static final String PATIENT_ID = "patient_id";
    public static final String QUESTIONNAIRE_TITLE = "questionnaire_title";
    public static final String SIZE = "size";
    public static final String CREATE_TIME = "upload_create_time";
    public static final String SUBMITTER = "upload_submitter";
    public static final String STATUS = "upload_status";
    public static final String MESSAGE = "message";
    public static final String PERCENTAGE = "upload_percentage";
    public static final String END_TIME = "upload_end_time";
    public static final String UUID = "uuid";

    /**
     * Status values are plain strings. Compared as text they sort by their numeric prefix, so
     * INPROGRESS ("10_…") orders before READY ("20_…").
     */
    public interface Status{

        public static final String READY = "20_ready";

        public static final String INPROGRESS = "10_inprogress";

        public static final String ERROR_DELAY = "30_error_delay";

        public static final String ERROR_STOP = "40_error_stop";

        public static final String FINISHED = "50_finished";

        public static final String WRITING = "60_writing";
    }

    @Column(name = USERNAME)
    public String userName;
    @Column(name = PATIENT_ID)
    public String patientId;
    @Column(name = QUESTIONNAIRE_TITLE)
    public String questionnaireTitle;
    @Column(name = SIZE)
    public long size;
    @Column(name = CREATE_TIME)
    public Date createTime;
    @Column(name = SUBMITTER)
    public String submiter;
    @Column(name = STATUS)
    public String status;
    @Column(name = MESSAGE)
    public String message;
    @Column(name = PERCENTAGE)
    public int percentage;
    @Column(name = "ignore_next_page_url")
    public boolean ignoreNextPageUrl;

    @Column(name = END_TIME)
    public Date endTime;

    @Column(name = UUID)
    public String uuid;

    @Column(name = "local_case_id")
    public long localCaseId;

    @Column(name = "questionnaire_id")
    public long questionnaireId;

    @Column(name = "parent_upload_id")
    public long parentUploadId;

    @Column(name = "local_event_id")
    public long localEventId;

    /**
     * The cursor must already be positioned on a row that carries the Uploads columns;
     * loadFromCursor copies them into a new instance.
     */
    public static Upload fromCursor(Cursor cursor) {

        Upload upload = new Upload();
        upload.loadFromCursor(cursor);

        return upload;
    }

    public boolean isError() {
        return Status.ERROR_DELAY.equals(status) || Status.ERROR_STOP.equals(status);
    }

    /**
     * Pending means READY, INPROGRESS or ERROR_DELAY; ERROR_STOP, FINISHED and WRITING rows are
     * left out.
     */
    public static List<Upload> getAllPendingUpload() {
        return new Select().from(Upload.class).
                where(STATUS + " = ? OR " + STATUS + " = ? OR " + STATUS + " = ?", Status.READY, Status.INPROGRESS, Status.ERROR_DELAY).
                execute();
    }

    /**
     * Only ERROR_DELAY counts here, whereas isError also accepts ERROR_STOP.
     */
    public static List<Upload> getErrorUploads() {
        return new Select().from(Upload.class).
                where(STATUS + " = ?", Status.ERROR_DELAY).
                execute();
    }

    public static List<Upload> getByParentUploadId(long parentUploadId) {
        return new Select().from(Upload.class).
                where("parent_upload_id = ?", parentUploadId).
                execute();
    }

    public static void removeOldUploads() {

        // The threshold is now minus 86,400,000 ms, so a now of 100,000,000 gives 13,600,000.
        // FINISHED rows are aged by their end time, while WRITING rows are aged by their create
        // time.
        long currentTime = System.currentTimeMillis();
        //if the upload has status 'finished' and is 1 day old, then remove it
        //if there is upload status 'writing' and it is 1 day old, then remove it

        long timeThreshold = currentTime - 86400L * 1000L;

        List<Upload> olderUploads = new Select()
                .from(Upload.class)
                .where("(" + STATUS + " = ? AND " + END_TIME + " < ?) OR " + "(" + STATUS + " = ? AND " + CREATE_TIME + " < ?)" , Status.FINISHED, timeThreshold, Status.WRITING, timeThreshold)
                .execute();

        // Rows are deleted one at a time through Model.delete rather than by a single bulk
        // statement.
        if (olderUploads != null && olderUploads.size() > 0) {
            for (Upload olderUpload : olderUploads) {
                olderUpload.delete();
            }
        }
    }

    /**
     * SQL <> is not true for a NULL status, so rows with no status are excluded along with the
     * WRITING ones.
     */
    public static List<Upload> getNotWritingUpload() {
        return new Select()
                .from(Upload.class)
                .where(STATUS + " <> ?", Status.WRITING)
                .execute();
    }

    /**
     * Removes every upload tied to the local case in one statement, without loading the rows
     * first.
     */
    public static void deleteByLocalCaseId(long caseId) {

        new Delete().from(Upload.class).where("local_case_id = ?", caseId).execute();
    }
}
