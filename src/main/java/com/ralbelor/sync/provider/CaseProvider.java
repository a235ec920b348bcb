/*
 * Exposes the local case table through content URIs. The collection URI serves queries over all
 * cases, inserts, and bulk updates and deletes. A numeric item URI narrows query, update and
 * delete to one case_id. Reads join each case row to its procedure row, while writes touch only
 * the CaseData table. Each call opens the database through the ActiveAndroid Cache. Observers of
 * the given URI are notified after each insert that succeeds and after each update or delete.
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

public class CaseProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ralbelor.clickdermplus.provider.CaseProvider";
    private static final String CASE_PATH = "cases";

    /**
     * The base URI for every operation here; appending "/<number>" addresses a single case.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CASE_PATH);
    private static final UriMatcher uriMatcher;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_URI + "/" + CASE_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_URI + "/" + CASE_PATH;
    public static final int CASE = 1;
    public static final int CASE_ID = 2;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, CASE_PATH, CASE);
        // "#" matches only a numeric segment, so cases/12 maps to CASE_ID, while cases/abc matches
        // nothing and every method throws.
        uriMatcher.addURI(AUTHORITY, CASE_PATH + "/#", CASE_ID);
    }

    @Override
    public boolean onCreate() {
        // Nothing needs preparing, since the database is opened on each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Because this is an inner join, a case whose questionnaire_id has no matching
        // procedure_id never appears in query results.
        sqLiteQueryBuilder.setTables(String.format("%s INNER JOIN %s ON %s.%s=%s.%s",
                "CaseData",
                "Procedures",
                "CaseData",
                "questionnaire_id",
                "Procedures",
                "procedure_id"));

        // For cases/12 the builder adds case_id=12, which SQLite combines with AND with any caller
        // selection.
        switch (uriMatcher.match(uri)) {
            case CASE_ID:
                // add case id criteria to the selection param
                sqLiteQueryBuilder.appendWhere("case_id=" + uri.getLastPathSegment());
                break;
            case CASE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        SQLiteDatabase db = Cache.openDatabase();
        // No grouping is applied. A null projection returns the columns of both joined tables.
        Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // An unknown URI throws instead of returning null.
        switch (uriMatcher.match(uri)) {
            case CASE:
                return CONTENT_TYPE;
            case CASE_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Inserts are accepted only on the collection URI; an item URI throws here.
        switch (uriMatcher.match(uri)) {
            case CASE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = Cache.openDatabase();
        long id = db.insert("CaseData", null, contentValues);
        // db.insert gives -1 on failure, in which case null is returned and nothing is sent.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns a relative path such as "cases/12".
        return Uri.parse(CASE_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For cases/12 with the selection "status=?", the where clause becomes case_id=12 and
        // (status=?). The parentheses keep an OR inside the caller's clause from escaping the id
        // filter.
        int rowsDeleted = 0;
        SQLiteDatabase db = Cache.openDatabase();
        switch (uriMatcher.match(uri)) {
            case CASE_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("CaseData",
                            "case_id=" + id,
                            null);
                } else {
                    rowsDeleted = db.delete("CaseData",
                            "case_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case CASE:
                // On the collection URI the caller's selection is used as is; a null selection
                // deletes every row in CaseData.
                rowsDeleted = db.delete("CaseData",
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
        // Mirrors delete: an item URI ANDs case_id with the caller's clause, and the collection
        // URI passes the clause straight through.
        int rowsUpdated = 0;
        SQLiteDatabase db = Cache.openDatabase();
        switch (uriMatcher.match(uri)) {
            case CASE_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("CaseData",
                            contentValues,
                            "case_id=" + id,
                            null);
                } else {
                    rowsUpdated = db.update("CaseData",
                            contentValues,
                            "case_id=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case CASE:
                // With a null selection, every CaseData row receives the given values.
                rowsUpdated = db.update("CaseData",
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent whether or not any row changed; the returned count tells the caller how many did.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }


}
