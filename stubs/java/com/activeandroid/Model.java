// Stand-in for ActiveAndroid's Model (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: getId(), save(), delete(), loadFromCursor(Cursor) and
// Model.load(Class, long).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

/**
 * A row of the table named by the subclass's {@code @Table}, with its {@code @Column} fields.
 * Subclasses need a no-argument constructor (it may be private).
 */
public abstract class Model {
    private Long mId;

    public Long getId() {
        return mId;
    }

    void setId(Long id) {
        mId = id;
    }

    /**
     * Updates the row with this id, or inserts a row when there is no id yet (or no row has it
     * any more). Returns the id.
     */
    public Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = info.openDatabase();
        ContentValues values = info.toContentValues(this);
        String idColumn = "\"" + info.getIdName() + "\"";
        if (mId == null || db.update(info.getQuotedName(), values, idColumn + " = ?",
                new String[] {mId.toString()}) == 0) {
            if (mId != null) {
                values.put(idColumn, mId);
            }
            mId = db.insertOrThrow(info.getQuotedName(), null, values);
        }
        info.notifyChange(mId);
        return mId;
    }

    /** Deletes this row; rows referencing it with ON DELETE CASCADE go with it. */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        info.openDatabase().delete(info.getQuotedName(), "\"" + info.getIdName() + "\" = ?",
                new String[] {mId.toString()});
        info.notifyChange(mId);
    }

    /** Sets the id and the column fields from the cursor's current row (columns it lacks are skipped). */
    public void loadFromCursor(Cursor cursor) {
        TableInfo.get(getClass()).readRow(this, cursor);
    }

    /** The row with this id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("\"" + TableInfo.get(type).getIdName() + "\" = ?", id).executeSingle();
    }
}
