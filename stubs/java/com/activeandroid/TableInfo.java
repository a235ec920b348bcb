// Part of the stand-in for ActiveAndroid (com.activeandroid, 3.1), which no registry here serves.
// Not a class the app calls: it holds what Model, the query classes and the content provider
// share (the table of a model class, its columns, and value conversion).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of one Model class: its name and id column from {@code @Table}, and its
 * {@code @Column} fields, declared or inherited. The table is created on first use
 * ({@link #openDatabase()}) with CREATE TABLE IF NOT EXISTS; columns missing from an existing
 * table are added with ALTER TABLE.
 *
 * <p>Column types: String is TEXT; int, long, boolean (1/0), Date (epoch milliseconds) and Model
 * references (the referenced row's id) are INTEGER; float and double are REAL.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> BY_CLASS = new ConcurrentHashMap<>();
    private static final Map<String, TableInfo> BY_NAME = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !columns.containsKey(column.name())) {
                    sqlType(field.getType());
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    public static TableInfo get(Class<? extends Model> type) {
        TableInfo info = BY_CLASS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            BY_CLASS.put(type, info);
            BY_NAME.put(info.tableName, info);
        }
        return info;
    }

    /** The table of a model class already seen by {@link #get}, or null. */
    public static TableInfo forTableName(String tableName) {
        return BY_NAME.get(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    /** The table name quoted for SQL, e.g. {@code "Group"}. */
    public String getQuotedName() {
        return quote(tableName);
    }

    /** The database, after making sure this table (and those it references) exist. */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase db = Cache.openDatabase();
        if (Cache.markTableCreated(type)) {
            try {
                createTable(db);
            } catch (RuntimeException e) {
                Cache.forgetTable(type);
                throw e;
            }
        }
        return db;
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getQuotedName())
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder foreignKeys = new StringBuilder();
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Class<?> fieldType = entry.getValue().getType();
            sql.append(", ").append(quote(entry.getKey())).append(' ').append(sqlType(fieldType));
            if (Model.class.isAssignableFrom(fieldType)) {
                TableInfo referenced = get(fieldType.asSubclass(Model.class));
                referenced.openDatabase();
                if (entry.getValue().getAnnotation(Column.class).onDelete() == Column.ForeignKeyAction.CASCADE) {
                    foreignKeys.append(", FOREIGN KEY (").append(quote(entry.getKey())).append(") REFERENCES ")
                            .append(referenced.getQuotedName()).append(" (").append(quote(referenced.idName))
                            .append(") ON DELETE CASCADE");
                }
            }
        }
        db.execSQL(sql.append(foreignKeys).append(')').toString());

        // A table made by an older version of the model class lacks the newer columns.
        Map<String, Field> missing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        missing.putAll(columns);
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + getQuotedName() + ")", null);
        try {
            while (cursor.moveToNext()) {
                missing.remove(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        for (Map.Entry<String, Field> entry : missing.entrySet()) {
            db.execSQL("ALTER TABLE " + getQuotedName() + " ADD COLUMN " + quote(entry.getKey()) + " "
                    + sqlType(entry.getValue().getType()));
        }
    }

    /** The column values of a model, without the id. */
    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Object value;
            try {
                value = toSqlValue(entry.getValue().get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = quote(entry.getKey());
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else {
                values.put(key, (String) value);
            }
        }
        return values;
    }

    /** Sets the id and the column fields found in the cursor's current row. */
    void readRow(Model model, Cursor cursor) {
        int idIndex = cursor.getColumnIndex(idName);
        if (idIndex >= 0) {
            model.setId(cursor.isNull(idIndex) ? null : cursor.getLong(idIndex));
        }
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            int index = cursor.getColumnIndex(entry.getKey());
            if (index < 0) {
                continue;
            }
            Field field = entry.getValue();
            Object value = readValue(cursor, index, field.getType());
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(model, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A new instance (through the no-argument constructor) filled from the cursor's row. */
    public <T extends Model> T newInstance(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T model = (T) constructor.newInstance();
            readRow(model, cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** Tells observers of {@link ContentProvider#createUri} that this table (or one row) changed. */
    public void notifyChange(Long id) {
        if (Cache.getContext() != null) {
            Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
        }
    }

    /**
     * The value as stored: null, Long (whole numbers, booleans as 1/0, Date as epoch milliseconds,
     * Model as its id), Double, or String.
     */
    public static Object toSqlValue(Object value) {
        if (value == null || value instanceof String) {
            return value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value.toString();
    }

    private static Object readValue(Cursor cursor, int index, Class<?> fieldType) {
        if (cursor.isNull(index)) {
            return null;
        } else if (fieldType == String.class) {
            return cursor.getString(index);
        } else if (fieldType == int.class || fieldType == Integer.class) {
            return cursor.getInt(index);
        } else if (fieldType == long.class || fieldType == Long.class) {
            return cursor.getLong(index);
        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (fieldType == float.class || fieldType == Float.class) {
            return cursor.getFloat(index);
        } else if (fieldType == double.class || fieldType == Double.class) {
            return cursor.getDouble(index);
        } else if (fieldType == Date.class) {
            return new Date(cursor.getLong(index));
        } else {
            return Model.load(fieldType.asSubclass(Model.class), cursor.getLong(index));
        }
    }

    private static String sqlType(Class<?> fieldType) {
        if (fieldType == String.class) {
            return "TEXT";
        } else if (fieldType == int.class || fieldType == Integer.class || fieldType == long.class
                || fieldType == Long.class || fieldType == boolean.class || fieldType == Boolean.class
                || fieldType == Date.class || Model.class.isAssignableFrom(fieldType)) {
            return "INTEGER";
        } else if (fieldType == float.class || fieldType == Float.class || fieldType == double.class
                || fieldType == Double.class) {
            return "REAL";
        }
        throw new IllegalArgumentException("Unsupported column type: " + fieldType.getName());
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
