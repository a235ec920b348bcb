/*
 * Stores the options of a series question, keyed by search id, column index and parent id, so
 * options can be listed per column under a parent. saveIfNotExist looks up an equal option first
 * and inserts one only when none is found, which keeps each (searchId, title, index, parentId)
 * combination to a single row.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "SeriesOption")
public class SeriesOption extends Model {

    @Column(name = "search_id")
    public int searchId;

    @Column(name = "title")
    public String title;

    /**
     * Stored in the column "idx", so queries must use idx, not index.
     */
    @Column(name = "idx")
    public int index;

    @Column(name = "parent_id")
    public long parentId;

    public SeriesOption() {
    }

    public SeriesOption(int searchId, String title, int index, long parentId) {
        this.searchId = searchId;
        this.title = title;
        this.index = index;
        this.parentId = parentId;
    }

    /**
     * The title is escaped so that %, _ and \ match themselves, but LIKE still ignores ASCII case,
     * so "Abc" finds a stored "abc".
     */
    public static SeriesOption get(int searchId, String title, int index, long parentId) {
        return new Select()
                .from(SeriesOption.class)
                .where("search_id = ? AND idx = ? AND parent_id = ? AND title LIKE ? ESCAPE '\\'", searchId, index, parentId, escapeLike(title))
                .executeSingle();
    }

    /**
     * Backslashes are doubled first, so the escapes added next are not escaped again; for example
     * "50%_off" becomes "50\%\_off".
     */
    private static String escapeLike(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Returns the options of one column under one parent, sorted by title.
     */
    public static List<SeriesOption> getOptions(int searchId, int index, long parentId) {
        return new Select().from(SeriesOption.class)
                .where("search_id = ? AND idx = ? AND parent_id = ?", searchId, index, parentId)
                .orderBy("title ASC")
                .execute();
    }

    /**
     * Returns the existing matching row when there is one, and otherwise saves this object and
     * returns it, so callers should keep the returned instance rather than this one.
     */
    public SeriesOption saveIfNotExist() {
        SeriesOption res = get(searchId, title, index, parentId);

        if (res == null) {
            save();
            return this;
        } else {
            return res;
        }
    }
}
