// Stand-in for ActiveAndroid's From (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: where(String, Object...), where(String), orderBy(String),
// limit(int), execute() and executeSingle().
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rest of a select or delete on one model's table. Clauses are SQL text as given (column
 * names are the {@code @Column} names); each {@code ?} is bound to the next argument: Boolean as
 * 1/0, Date as epoch milliseconds, a Model as its id, numbers as numbers, anything else as text.
 * Several where(...) calls are joined with AND.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final List<Object> mArgs = new ArrayList<>();
    private String mWhere;
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        mWhere = mWhere == null ? "(" + clause + ")" : mWhere + " AND (" + clause + ")";
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        if (args == null) {
            mArgs.add(null);
        } else {
            Collections.addAll(mArgs, args);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** Select: the matching rows as model instances (an empty list if none). Delete: an empty list. */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(mType);
        SQLiteDatabase db = info.openDatabase();
        Object[] args = new Object[mArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = TableInfo.toSqlValue(mArgs.get(i));
        }
        List<T> result = new ArrayList<>();
        if (mDelete) {
            String sql = "DELETE FROM " + info.getQuotedName();
            if (mOrderBy != null || mLimit != null) {
                String id = "\"" + info.getIdName() + "\"";
                sql += " WHERE " + id + " IN (SELECT " + id + " FROM " + info.getQuotedName() + clauses() + ")";
            } else if (mWhere != null) {
                sql += " WHERE " + mWhere;
            }
            db.execSQL(sql, args);
            info.notifyChange(null);
            return result;
        }
        Cursor cursor = db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    query.bindNull(i + 1);
                } else if (args[i] instanceof Long) {
                    query.bindLong(i + 1, (Long) args[i]);
                } else if (args[i] instanceof Double) {
                    query.bindDouble(i + 1, (Double) args[i]);
                } else {
                    query.bindString(i + 1, (String) args[i]);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, "SELECT * FROM " + info.getQuotedName() + clauses(), null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(info.newInstance(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The first matching row, or null (a delete returns null). */
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        Integer limit = mLimit;
        mLimit = 1;
        List<T> result = execute();
        mLimit = limit;
        return result.isEmpty() ? null : result.get(0);
    }

    private String clauses() {
        return (mWhere != null ? " WHERE " + mWhere : "")
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "")
                + (mLimit != null ? " LIMIT " + mLimit : "");
    }
}
