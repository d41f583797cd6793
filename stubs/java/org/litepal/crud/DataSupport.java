/*
 * Stand-in for LitePal's DataSupport (not served by any registry): a small ORM over Android's
 * SQLite. Each model class that extends DataSupport gets a table named after the class's simple
 * name in the file database "litepal.db", with an "id INTEGER PRIMARY KEY AUTOINCREMENT" column
 * and one column per non-static, non-transient field of simple type (String, primitives and their
 * wrappers), read by reflection. A field named "id" (or "_id") of the model is the row id, not
 * a column of its own. Tables are created on first use and missing columns added. Conditions are
 * LitePal-style: conditions[0] is a where clause with ? placeholders, the rest its arguments,
 * which are bound as SQL parameters (a null argument binds as SQL NULL).
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSupport {

    static final String DATABASE_NAME = "litepal.db";

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;
    private static final Set<String> sReadyTables = new HashSet<>();

    /** Row id of this object once saved or read; 0 while unsaved. */
    transient long baseObjId;

    // ---------------------------------------------------------------- instance

    /** Inserts this object, or updates its row when it was saved or read before. */
    public synchronized boolean save() {
        synchronized (DataSupport.class) {
            try {
                Class<?> modelClass = getClass();
                SQLiteDatabase db = database(modelClass);
                ContentValues values = new ContentValues();
                for (Field field : columnFields(modelClass)) {
                    putValue(values, field.getName(), field.get(this));
                }
                String table = tableName(modelClass);
                // If the stored row has been deleted, this update touches no row and the object is
                // inserted again under a new id. The library's save of an already saved object
                // only updates.
                if (baseObjId > 0 && db.update(quote(table), values, "id = ?",
                        new String[]{String.valueOf(baseObjId)}) > 0) {
                    return true;
                }
                // SQLiteDatabase.insert reports a failed insert as -1, giving false, but other
                // SQLite errors and reflection failures propagate as exceptions. The library's
                // save() catches exceptions and returns false, leaving throwing to saveThrows().
                long rowId = db.insert(quote(table), "id", values);
                if (rowId == -1) {
                    return false;
                }
                baseObjId = rowId;
                setIdField(this, rowId);
                return true;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---------------------------------------------------------------- static API

    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null);
    }

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = database(modelClass);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(tableName(modelClass)));
        appendWhere(sql, conditions);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            bindConditionArgs(statement, conditions, 1);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public static synchronized int updateAll(Class<?> modelClass, ContentValues values,
                                             String... conditions) {
        if (values == null || values.size() == 0) {
            return 0;
        }
        SQLiteDatabase db = database(modelClass);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(tableName(modelClass)))
                .append(" SET ");
        List<Object> setArgs = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(quote(entry.getKey())).append(" = ?");
            setArgs.add(entry.getValue());
        }
        appendWhere(sql, conditions);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            int index = 1;
            for (Object arg : setArgs) {
                bindValue(statement, index++, arg);
            }
            bindConditionArgs(statement, conditions, index);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    // ---------------------------------------------------------------- query

    static synchronized <T> List<T> query(Class<T> modelClass, final String[] conditions) {
        SQLiteDatabase db = database(modelClass);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(tableName(modelClass)));
        appendWhere(sql, conditions);
        sql.append(" ORDER BY id");
        // The factory binds the arguments itself so that a null argument binds as SQL NULL.
        SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver,
                                    String editTable, SQLiteQuery query) {
                bindConditionArgs(query, conditions, 1);
                return new SQLiteCursor(driver, editTable, query);
            }
        };
        ArrayList<T> result = new ArrayList<>();
        Cursor cursor = db.rawQueryWithFactory(factory, sql.toString(), null, null);
        try {
            List<Field> fields = columnFields(modelClass);
            int idIndex = cursor.getColumnIndex("id");
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0) {
                        readField(cursor, index, field, model);
                    }
                }
                long rowId = cursor.getLong(idIndex);
                ((DataSupport) model).baseObjId = rowId;
                setIdField(model, rowId);
                result.add(model);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- database and tables

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sHelperContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            // The database name and version are fixed, and onUpgrade does nothing. Tables are made
            // lazily per class, and columns are only ever added. The library takes the name,
            // version and mapped classes from litepal.xml and creates or upgrades the mapped
            // tables when the database opens under a higher version.
            sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are created on first use of each model class
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            sHelperContext = context;
            sReadyTables.clear();
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        String table = tableName(modelClass);
        if (!sReadyTables.contains(table)) {
            createOrUpgradeTable(db, modelClass);
            sReadyTables.add(table);
        }
        return db;
    }

    private static void createOrUpgradeTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = tableName(modelClass);
        List<Field> fields = columnFields(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(quote(field.getName())).append(' ').append(columnType(field));
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase());
            }
        } finally {
            cursor.close();
        }
        for (Field field : fields) {
            if (!existing.contains(field.getName().toLowerCase())) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN "
                        + quote(field.getName()) + ' ' + columnType(field));
            }
        }
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static boolean isIdField(Field field) {
        String name = field.getName();
        Class<?> type = field.getType();
        return ("id".equalsIgnoreCase(name) || "_id".equalsIgnoreCase(name))
                && (type == int.class || type == Integer.class
                || type == long.class || type == Long.class);
    }

    /** The model's fields stored as columns, superclasses first, DataSupport's own excluded. */
    private static List<Field> columnFields(Class<?> modelClass) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class;
             c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic() || isIdField(field)
                        || columnType(field) == null
                        || !names.add(field.getName().toLowerCase())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * A null result leaves the field unstored, so java.util.Date fields, which the library does
     * persist, are neither saved nor read back here.
     */
    private static String columnType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class
                || type == Byte.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class
                || type == Float.class) {
            return "REAL";
        }
        return null;
    }

    private static void setIdField(Object model, long rowId) throws IllegalAccessException {
        for (Class<?> c = model.getClass(); c != null && c != DataSupport.class;
             c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && isIdField(field)) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) {
                        field.set(model, (int) rowId);
                    } else {
                        field.set(model, rowId);
                    }
                    return;
                }
            }
        }
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("DataSupport: cannot create " + modelClass.getName(), e);
        }
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Character) {
            values.put(key, value.toString());
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, value.toString());
        }
    }

    private static void readField(Cursor cursor, int index, Field field, Object model)
            throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(model, null);
            }
            return;
        }
        if (type == String.class) {
            field.set(model, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(model, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(model, cursor.getInt(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (type == char.class || type == Character.class) {
            String s = cursor.getString(index);
            if (s != null && s.length() > 0) {
                field.set(model, s.charAt(0));
            }
        }
    }

    private static void appendWhere(StringBuilder sql, String[] conditions) {
        if (conditions != null && conditions.length > 0 && conditions[0] != null
                && conditions[0].trim().length() > 0) {
            sql.append(" WHERE (").append(conditions[0]).append(')');
        }
    }

    private static void bindConditionArgs(SQLiteProgram program, String[] conditions, int start) {
        if (conditions == null) {
            return;
        }
        for (int i = 1; i < conditions.length; i++) {
            bindValue(program, start + i - 1, conditions[i]);
        }
    }

    private static void bindValue(SQLiteProgram program, int index, Object value) {
        // A null condition argument binds as SQL NULL, so a clause like "name = ?" matches no row
        // with it. The library passes condition arguments to Android as selection arguments, where
        // a null argument throws IllegalArgumentException.
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Boolean) {
            program.bindLong(index, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            program.bindBlob(index, (byte[]) value);
        } else {
            program.bindString(index, value.toString());
        }
    }
}
