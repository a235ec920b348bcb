// Stand-in for ActiveAndroid (com.activeandroid, 3.1), which no registry here serves.
// Written from the app's calls: beginTransaction(), setTransactionSuccessful(), endTransaction(), inTransaction(),
// execSQL(String) and getDatabase(); initialize(Context) is for the Application class.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Entry point: {@link #initialize(Context)} opens the database, once per process, before any
 * model, query or {@link Cache#openDatabase()} call.
 *
 * <p>Two optional {@code <meta-data>} entries of the application in the manifest are read:
 * <ul>
 * <li>{@code AA_DB_NAME}: the database file name (default "Application.db");</li>
 * <li>{@code AA_MODELS}: model class names, comma-separated, whose tables are created at once.
 * Other tables are created on the first use of their model class, so a table that is only
 * reached through raw SQL (Cache.openDatabase()) before that must be listed here.</li>
 * </ul>
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle metaData = null;
        try {
            metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest entries: defaults
        }
        String databaseName = metaData != null ? metaData.getString("AA_DB_NAME") : null;
        Cache.initialize(appContext, databaseName != null ? databaseName : "Application.db");

        String models = metaData != null ? metaData.getString("AA_MODELS") : null;
        if (models != null) {
            for (String name : models.split(",")) {
                if (!name.trim().isEmpty()) {
                    try {
                        Class<?> type = Class.forName(name.trim(), true, appContext.getClassLoader());
                        TableInfo.get(type.asSubclass(Model.class)).openDatabase();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException("AA_MODELS: no class " + name.trim(), e);
                    }
                }
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static boolean inTransaction() {
        return getDatabase().inTransaction();
    }

    public static void endTransaction() {
        SQLiteDatabase db = getDatabase();
        db.endTransaction();
        if (!db.inTransaction()) {
            Cache.forgetTables();
        }
    }
}
