/*
 * Tracks resources per user in the "Resources" table, with a status code, size, progress
 * percentage, message, link, category and timestamps. The static queries group rows by status:
 * getPendingResources and getNumberFinished split a user's rows into those still open and those
 * ended by FINISHED or ERROR_STOP, while getAllPendingResource excludes only FINISHED for all
 * users. getByCategory returns only finished rows.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "Resources")
public class Resource extends Model {

    /**
     * The queries below compare against the literal strings "50_finished" and "40_error_stop",
     * which equal FINISHED and ERROR_STOP, so a change to these constants must also be made in
     * those literals.
     */
    public interface Status {
        String INPROGRESS = "10_inprogress";
        String READY = "20_ready";
        String ERROR_DELAY = "30_error_delay";
        String ERROR_STOP = "40_error_stop";
        String FINISHED = "50_finished";
        String WRITING = "60_writing";
    }


    @Column(name = "status")
    public String status;

    @Column(name = "size")
    public int size;

    @Column(name = "message")
    public String message;

    @Column(name = "percentage")
    public int percentage;

    @Column(name = "create_time")
    public Date createTime;

    @Column(name = "short_name")
    public String shortName;

    @Column(name = "end_time")
    public Date endTime;

    @Column(name = "name")
    public String name;

    @Column(name = "link")
    public String link;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "category")
    public String category;

    public Resource() {
    }

    public Resource(String status, int size, String message, int percentage,
                    Date createTime, Date endTime, String name, String shortName, String link,
                    String userName, String category) {
        this.status = status;
        this.size = size;
        this.message = message;
        this.percentage = percentage;
        this.createTime = createTime;
        this.endTime = endTime;
        this.name = name;
        this.shortName = shortName;
        this.link = link;
        this.userName = userName;
        this.category = category;
    }

    /**
     * Exact name match; returns one row or null.
     */
    public static Resource getByName(String name) {
        return new Select()
                .from(Resource.class)
                .where("name = ?", name)
                .executeSingle();
    }

    /**
     * Covers every user and keeps ERROR_STOP rows, unlike getPendingResources; rows with a NULL
     * status are left out because <> is not true for NULL.
     */
    public static List<Resource> getAllPendingResource() {
        return new Select()
                .from(Resource.class)
                .where("status <> ?", "50_finished")
                .execute();
    }

    public static List<Resource> getByUsername(String username) {
        return new Select()
                .from(Resource.class)
                .where("user_name = ?", username)
                .execute();
    }

    public static List<Resource> getAll() {
        return new Select()
                .from(Resource.class)
                .execute();
    }

    /**
     * Counts a user's FINISHED and ERROR_STOP rows by loading them and taking the list size, so
     * the rows are fetched just to be counted.
     */
    public static int getNumberFinished(String userName) {
        List<Resource> d = new Select()
                .from(Resource.class)
                .where("user_name = ? AND (status = ? OR status = ?)",
                        userName,
                        "50_finished",
                        "40_error_stop")
                .execute();

        return d.size();
    }

    /**
     * Together with getNumberFinished this splits a user's rows with a non-null status: anything
     * that is neither FINISHED nor ERROR_STOP, for example READY or ERROR_DELAY, is returned here.
     */
    public static List<Resource> getPendingResources(String userName) {
        return new Select()
                .from(Resource.class)
                .where("user_name = ? AND status <> ? AND status <> ?",
                        userName,
                        "50_finished",
                        "40_error_stop")
                .execute();
    }

    /**
     * Only ERROR_STOP rows; ERROR_DELAY rows count as pending instead.
     */
    public static List<Resource> getErrorResources(String userName) {
        return new Select()
                .from(Resource.class)
                .where("user_name = ? AND status = ?",
                        userName,
                        "40_error_stop")
                .execute();
    }

    /**
     * Only finished rows with the given category.
     */
    public static List<Resource> getByCategory(String userName, String category) {
        return new Select()
                .from(Resource.class)
                .where("user_name = ? AND category = ? AND status = ?",
                        userName,
                        category,
                        "50_finished")
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(Resource.class).execute();
    }
}
