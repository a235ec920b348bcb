// Stand-in for ActiveAndroid's Cache (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: Cache.openDatabase(), which the app's content providers query
// with raw SQL.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the database opened by {@link ActiveAndroid#initialize}, with foreign keys enabled, and
 * which model tables have been made sure of since then.
 */
public final class Cache {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTablesCreated = ConcurrentHashMap.newKeySet();

    private Cache() {
    }

    static synchronized void initialize(Context context, String databaseName) {
        if (sHelper != null) {
            if (sContext == context && databaseName.equals(sHelper.getDatabaseName())) {
                return;
            }
            sHelper.close();
        }
        sTablesCreated.clear();
        sContext = context;
        sHelper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class (TableInfo).
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sHelper.getWritableDatabase();
    }

    static Context getContext() {
        return sContext;
    }

    /** True the first time for a class since initialize (or since the tables were forgotten). */
    static boolean markTableCreated(Class<?> type) {
        return sTablesCreated.add(type);
    }

    static void forgetTable(Class<?> type) {
        sTablesCreated.remove(type);
    }

    /** After a transaction ends: a rolled-back one may have undone a CREATE TABLE. */
    static void forgetTables() {
        sTablesCreated.clear();
    }
}
