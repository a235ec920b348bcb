/*
 * Keeps one row per series search id, recording its name, the page counter and a sync status that
 * takes one of three constants: not synced yet, in progress or done.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "SeriesQuestion")
public class SeriesQuestion extends Model {

    public static final int SYNC_STATUS_NOT_SYNC_YET = 0;
    public static final int SYNC_STATUS_IN_PROGRESS = 1;
    public static final int SYNC_STATUS_DONE = 2;

    @Column(name = "search_id")
    public int searchId;

    @Column(name = "name")
    public String name;

    @Column(name = "page")
    public int page;

    @Column(name = "sync_status")
    public int syncStatus;

    public SeriesQuestion() {
    }

    /**
     * A new question starts at page 1 with status SYNC_STATUS_NOT_SYNC_YET.
     */
    public SeriesQuestion(String name, int searchId) {
        this.name = name;
        this.searchId = searchId;
        this.page = 1;
        this.syncStatus = SYNC_STATUS_NOT_SYNC_YET;
    }

    /**
     * Returns one row for the search id, or null when none exists.
     */
    public static SeriesQuestion getBySearchId(int searchId) {
        return new Select()
                .from(SeriesQuestion.class)
                .where("search_id = ?", searchId)
                .executeSingle();
    }
}
