/*
 * Maps a task record between server JSON, a ContentValues row and the ActiveAndroid Task table,
 * and runs the per-user task queries. fromJson builds a Task from a server object and flattens its
 * nested patient object into the patient_* fields. toContentValues writes the same columns back
 * out, with dates as millisecond longs. The list queries bind millisecond bounds against due_date
 * and split tasks into open dated, open undated and done ones; a task_status of 'Done' is the only
 * value treated as finished. fromJson never sets userId, so a caller must assign it before saving
 * or the user_id filters will not find the row.
 */
package com.ralbelor.db.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralbelor.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Task.TABLE_NAME)
public class Task extends Model {
    public static final String TABLE_NAME = "Task";
    public static final String ID = "task_id";

    @Column(name = "task_id")
    public int id;
    @Column(name = "task_name")
    public String taskName;
    @Column(name = "action")
    public String action;
    @Column(name = "task_owner")
    public String taskOwner;
    @Column(name = "task_status")
    public String taskStatus;
    @Column(name = "due_date")
    public Date dueDate;
    @Column(name = "created_at")
    public Date createAt;
    @Column(name = "updated_at")
    public Date updatedAt;
    @Column(name = "owner_id")
    public int ownerId;
    @Column(name = "patient_id")
    public int patientId;
    @Column(name = "patient_dob")
    public String patientDob;
    @Column(name = "patient_gender")
    public String patientGender;
    @Column(name = "patient_surname")
    public String patientSurname;
    @Column(name = "patient_given_name")
    public String patientGivenName;
    @Column(name = "patient_phone")
    public String patientPhone;
    @Column(name = "user_id")
    public int userId;

    public static Task fromJson(JSONObject taskObj) throws JSONException {
        Task task = new Task();
        // getInt throws JSONException when "id" is missing, so every parsed task carries a server
        // id.
        task.id = taskObj.getInt("id");

        // isNull is true both for an absent key and for JSON null, so either case yields
        // "[Untitled]".
        if (!taskObj.isNull("task_name")) {
            task.taskName = taskObj.optString("task_name");
        }else{
            task.taskName = "[Untitled]";
        }

        task.action = taskObj.optString("action");

        // Owner and status stay Java null when absent or JSON null, and the task_status IS NULL
        // branches in the queries rely on that.
        if (!taskObj.isNull("task_owner")) {
            task.taskOwner = taskObj.optString("task_owner");
        }

        if (!taskObj.isNull("task_status")) {
            task.taskStatus = taskObj.optString("task_status");
        }

        task.dueDate = DateUtil.stringToDateWithoutTimeZone(taskObj.optString("due_date"), "yyyy-MM-dd'T'HH:mm:ss");
        task.createAt = DateUtil.stringToDate(taskObj.optString("created_at"), "yyyy-MM-dd'T'HH:mm:ss");
        task.updatedAt = DateUtil.stringToDate(taskObj.optString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
        task.ownerId = taskObj.optInt("owner_id");
        task.patientId = taskObj.optInt("patient_id");

        JSONObject patientObj = taskObj.optJSONObject("patient");
        if (patientObj != null) {
            task.patientDob = patientObj.optString("dob");
            task.patientGender = patientObj.optString("gender");
            task.patientSurname = patientObj.optString("surname");
            task.patientGivenName = patientObj.optString("given_name");
            // Unlike the other patient fields, phone is read with getString, so a patient object
            // without "phone" makes fromJson throw JSONException.
            task.patientPhone = patientObj.getString("phone");
        }

        return task;
    }

    public ContentValues toContentValues() {

        ContentValues vals = new ContentValues();

        vals.put(ID, id);
        vals.put("task_name", taskName);
        vals.put("action", action);
        vals.put("task_owner", taskOwner);
        vals.put("task_status", taskStatus);
        // Null dates are left out of the values rather than written, and dates that are present go
        // in as epoch milliseconds.
        if (dueDate != null) {
            vals.put("due_date", dueDate.getTime());
        }

        if (createAt != null) {
            vals.put("created_at", createAt.getTime());
        }

        if (updatedAt != null) {
            vals.put("updated_at", updatedAt.getTime());
        }

        vals.put("owner_id", ownerId);
        vals.put("patient_id", patientId);
        vals.put("patient_dob", patientDob);
        vals.put("patient_gender", patientGender);
        vals.put("patient_surname", patientSurname);
        vals.put("patient_given_name", patientGivenName);
        vals.put("patient_phone", patientPhone);
        vals.put("user_id", userId);
        return vals;

    }

    /**
     * Matches the server id stored in task_id, not the ActiveAndroid row id, and returns null when
     * no row matches.
     */
    public static Task getById(int id) {
        return new Select().from(Task.class).where(ID + " = ?", id).executeSingle();
    }

    /**
     * Skips any part that is empty or the literal text "null", which optString produces for a JSON
     * null. Given "Ann" with surname "null" this returns "Ann", with both set it returns "Ann Bo",
     * and with neither set it returns an empty string.
     */
    public String getPatientName() {

        String patient = "";
        if (!TextUtils.isEmpty(patientGivenName) && !patientGivenName.equalsIgnoreCase("null")) {
            patient += patientGivenName;
        }
        if (!TextUtils.isEmpty(patientSurname) && !patientSurname.equalsIgnoreCase("null")) {
            if (!patient.isEmpty()) {
                patient += " ";
            }
            patient += patientSurname;
        }
        return patient;
    }

    /**
     * Open tasks due within fromDate to toDate, both ends inclusive. The explicit IS NULL is
     * needed because in SQL task_status <> 'Done' is not true for a NULL status. Both dates must
     * be non-null.
     */
    public static List<Task> getTasks(int userId, Date fromDate, Date toDate) {
        return new Select()
                .from(Task.class)
                .where("user_id = ? AND (task_status IS NULL OR task_status <> 'Done') AND due_date IS NOT NULL AND due_date >= ? AND due_date <= ?", userId, fromDate.getTime(), toDate.getTime())
                .execute();
    }

    public static List<Task> getNoDueDateTasks(int userId) {
        return new Select()
                .from(Task.class)
                .where("user_id = ? AND (task_status IS NULL OR task_status <> 'Done') AND due_date IS NULL", userId)
                .execute();
    }

    /**
     * Done tasks whose due date falls in the inclusive range, plus done tasks that have no due
     * date at all.
     */
    public static List<Task> getDoneTasks(int userId, Date fromDate, Date toDate) {
        return new Select()
                .from(Task.class)
                .where("user_id = ? AND task_status = 'Done' AND (due_date IS NULL OR (due_date >= ? AND due_date <= ?))", userId, fromDate.getTime(), toDate.getTime())
                .execute();
    }
}
