/*
 * Exposes the local Patient table through content URIs. The collection URI allows queries,
 * inserts, and bulk updates and deletes, while a numeric item URI limits query, update and delete
 * to a single patient_id. Each method opens the database through the ActiveAndroid Cache. A
 * successful insert, and every update or delete, notifies observers of the URI used.
 */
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

public class PatientProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ralbelor.clickdermplus.provider.PatientProvider";
    private static final String PATIENT_PATH = "patients";

    /**
     * The base for every operation; "/<number>" appended selects one patient.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATIENT_PATH);
    private static final UriMatcher uriMatcher;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_URI + "/" + PATIENT_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_URI + "/" + PATIENT_PATH;
    public static final int PATIENT = 1;
    public static final int PATIENT_ID = 2;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATIENT_PATH, PATIENT);
        // "#" accepts only digits, so patients/7 is PATIENT_ID and any non-numeric segment is
        // rejected.
        uriMatcher.addURI(AUTHORITY, PATIENT_PATH + "/#", PATIENT_ID);
    }

    @Override
    public boolean onCreate() {
        // No setup is done, because each call opens the database itself.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("Patient");

        // For patients/7 the builder adds patient_id=7, which is ANDed with the caller's
        // selection.
        switch (uriMatcher.match(uri)) {
            case PATIENT_ID:
                // add patient id criteria to the selection param
                sqLiteQueryBuilder.appendWhere("patient_id=" + uri.getLastPathSegment());
                break;
            case PATIENT:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        SQLiteDatabase db = Cache.openDatabase();
        // A null projection returns all Patient columns, and cursors are watched on the requested
        // URI.
        Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Throws for any URI that neither pattern matches.
        switch (uriMatcher.match(uri)) {
            case PATIENT:
                return CONTENT_TYPE;
            case PATIENT_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Inserting through an item URI is refused; only the collection URI is allowed.
        switch (uriMatcher.match(uri)) {
            case PATIENT:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = Cache.openDatabase();
        long id = db.insert("Patient", null, contentValues);
        // db.insert gives -1 on failure, in which case null is returned and nothing is sent.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns a relative path such as "patients/12".
        return Uri.parse(PATIENT_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase db = Cache.openDatabase();
        // For patients/7 with the selection "name=?", rows are deleted where patient_id=7 and
        // (name=?). The parentheses keep the id filter binding when the caller's clause contains
        // OR.
        switch (uriMatcher.match(uri)) {
            case PATIENT_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("Patient",
                            "patient_id=" + id,
                            null);
                } else {
                    rowsDeleted = db.delete("Patient",
                            "patient_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case PATIENT:
                // The selection goes through untouched on the collection URI, so passing null
                // removes every patient row.
                rowsDeleted = db.delete("Patient",
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notification happens regardless of how many rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabase db = Cache.openDatabase();
        // Follows the same URI handling as delete, combining the id with the caller's clause for
        // an item URI.
        switch (uriMatcher.match(uri)) {
            case PATIENT_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("Patient",
                            contentValues,
                            "patient_id=" + id,
                            null);
                } else {
                    rowsUpdated = db.update("Patient",
                            contentValues,
                            "patient_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case PATIENT:
                // A null selection here sets the given values on every Patient row.
                rowsUpdated = db.update("Patient",
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are told of the change even when zero rows were updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }


}
