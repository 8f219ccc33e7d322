/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no reachable registry serves: opens the
 * app's SQLite database and makes each Model's table from its annotations on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreatedTables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    /**
     * Closes any open database and forgets which tables were made, then reopens; ActiveAndroid
     * instead ignores a second initialize once it is set up.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sCreatedTables.clear();
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        // Each Model's table is made on its first use here; ActiveAndroid makes the tables of all
        // models when it creates the database.
        if (sCreatedTables.add(type)) {
            createTable(type);
        }
        return sDatabase;
    }

    /**
     * The first row of the type's table that matches the clause, or null.
     */
    public static Model first(Class<? extends Model> type, String where, Object[] args) {
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        Cursor cursor = getDatabase(type).query("\"" + tableName(type) + "\"", null, where, selectionArgs,
                null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.load(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void createTable(Class<?> type) {
        String table = tableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
                + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", \"").append(columnName(field)).append("\" ").append(sqlType(field.getType()));
            if (field.getAnnotation(Column.class).unique()) {
                sql.append(" UNIQUE");
            }
        }
        sDatabase.execSQL(sql.append(")").toString());
        for (Field field : columns(type)) {
            if (field.getAnnotation(Column.class).index()) {
                String column = columnName(field);
                sDatabase.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + table + "_" + column
                        + "\" ON \"" + table + "\" (\"" + column + "\")");
            }
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }
}
