// Stand-in for ActiveAndroid's ContentProvider (com.activeandroid.content, 3.1), which no
// registry here serves. Written from the app's one call: a CursorLoader on
// ContentProvider.createUri(Upload.class, null) with sort order "upload_create_time desc", whose
// rows go to a CursorAdapter (needs "_id") and to Upload.loadFromCursor.
package com.activeandroid.content;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * Read-only provider of the model tables, at content://AUTHORITY/&lt;table&gt;[/&lt;id&gt;].
 * The app must declare it in its manifest:
 * {@code <provider android:name="com.activeandroid.content.ContentProvider"
 * android:authorities="com.ralbelor.clickdermplus.provider.ActiveAndroid" android:exported="false" />}
 * (under Robolectric, or register it with Robolectric.setupContentProvider). Model.save(),
 * Model.delete(), Delete and Update notify these Uris, so loaders on them reload.
 */
public class ContentProvider extends android.content.ContentProvider {
    public static final String AUTHORITY = "com.ralbelor.clickdermplus.provider.ActiveAndroid";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TABLE = 1;
    private static final int ROW = 2;

    static {
        MATCHER.addURI(AUTHORITY, "*", TABLE);
        MATCHER.addURI(AUTHORITY, "*/#", ROW);
    }

    /** content://AUTHORITY/&lt;table name&gt;, with /&lt;id&gt; appended when id is not null. */
    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(TableInfo.get(type).getTableName());
        if (id != null) {
            builder.appendPath(id.toString());
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        TableInfo info = match == UriMatcher.NO_MATCH ? null : TableInfo.forTableName(uri.getPathSegments().get(0));
        if (info == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(info.getQuotedName());
        if (match == ROW) {
            builder.appendWhere("\"" + info.getIdName() + "\" = " + uri.getLastPathSegment());
        }
        Cursor cursor = builder.query(info.openDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String kind = MATCHER.match(uri) == ROW ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "vnd." + AUTHORITY + "." + uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: save models with Model.save()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: delete models with Model.delete() or Delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: save models with Model.save()");
    }
}
