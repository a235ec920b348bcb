package com.ralbelor.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.Cache;

/**
 * Exposes the Task table from the database opened by Cache; the sync helpers write to it through
 * batches.
 */
public class TaskProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ralbelor.clickdermplus.provider.TaskProvider";
    private static final String TASK_PATH = "tasks";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASK_PATH);
    private static final UriMatcher uriMatcher;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_URI + "/" + TASK_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_URI + "/" + TASK_PATH;
    public static final int TASK = 1;
    public static final int TASK_ID = 2;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TASK_PATH, TASK);
        // "#" matches digits only, so for TASK_ID the last path segment is always numeric before
        // being put into SQL.
        uriMatcher.addURI(AUTHORITY, TASK_PATH + "/#", TASK_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("Task");

        // SQLiteQueryBuilder ANDs the appended task_id criteria with the caller's selection.
        switch (uriMatcher.match(uri)) {
            case TASK_ID:
                // add task id criteria to the selection param
                sqLiteQueryBuilder.appendWhere("task_id=" + uri.getLastPathSegment());
                break;
            case TASK:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        SQLiteDatabase db = Cache.openDatabase();
        Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Any URI outside "tasks" and "tasks/#" throws.
        switch (uriMatcher.match(uri)) {
            case TASK:
                return CONTENT_TYPE;
            case TASK_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Inserts go only to the collection URI, as TaskSyncHelper does.
        switch (uriMatcher.match(uri)) {
            case TASK:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = Cache.openDatabase();
        long id = db.insert("Task", null, contentValues);
        // db.insert gives -1 on failure, in which case null is returned and nothing is sent.
        if (id == -1) {
            return null;
        }
        // Sent once per inserted row, so a batch of n inserts sends n notifications before the
        // helper's final one.
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns a relative path such as "tasks/12".
        return Uri.parse(TASK_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase db = Cache.openDatabase();
        switch (uriMatcher.match(uri)) {
            case TASK_ID:
                String id = uri.getLastPathSegment();
                // The id is the task_id, and any caller selection narrows it further with AND.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("Task",
                            "task_id=" + id,
                            null);
                } else {
                    rowsDeleted = db.delete("Task",
                            "task_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case TASK:
                // A null selection deletes every row in Task.
                rowsDeleted = db.delete("Task",
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabase db = Cache.openDatabase();
        switch (uriMatcher.match(uri)) {
            case TASK_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("Task",
                            contentValues,
                            "task_id=" + id,
                            null);
                } else {
                    rowsUpdated = db.update("Task",
                            contentValues,
                            "task_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case TASK:
                // The sync helper updates through this branch, selecting rows by Id rather than by
                // task_id; a null selection updates every row.
                rowsUpdated = db.update("Task",
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }


}
