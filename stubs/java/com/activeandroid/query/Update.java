// Stand-in for ActiveAndroid's Update (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's call: new Update(Notification.class).set("is_read = ?", true).execute().
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * {@code UPDATE <table of type> SET <set>} on every row, with the arguments bound as in
 * {@link From}.
 */
public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private Object[] mArgs = new Object[0];

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mArgs = args != null ? args : new Object[] {null};
        return this;
    }

    public void execute() {
        TableInfo info = TableInfo.get(mType);
        Object[] args = new Object[mArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = TableInfo.toSqlValue(mArgs[i]);
        }
        info.openDatabase().execSQL("UPDATE " + info.getQuotedName() + " SET " + mSet, args);
        info.notifyChange(null);
    }
}
