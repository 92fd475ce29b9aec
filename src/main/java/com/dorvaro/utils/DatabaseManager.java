/*
 * Opens one shared writable database through an SQLiteOpenHelper and keeps it in a static field.
 * Booleans are stored as their text form and read back by parsing it. initialize() must run before
 * any get or set, and calling it again closes the old handle first.
 */
package com.dorvaro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A key/value store kept in an SQLite table, so values last across starts of the app. A key never
 * set gives the default passed in.
 */
public class DatabaseManager {
    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        // The application context is used so that the open database doesn't hold on to the
        // activity passed in.
        database = new SQLiteOpenHelper(context.getApplicationContext(), "data.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static boolean getData(String key, boolean defaultValue) {
        // Any stored text other than "true" in any letter case parses as false, so "yes" reads as
        // false.
        return Boolean.parseBoolean(getData(key, String.valueOf(defaultValue)));
    }

    public static String getData(String key, String defaultValue) {
        Cursor cursor = database.rawQuery("SELECT value FROM data WHERE key = ?", new String[] { key });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static void setData(String key, boolean value) {
        setData(key, String.valueOf(value));
    }

    public static void setData(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Because key is the primary key, CONFLICT_REPLACE turns setting an existing key into an
        // overwrite instead of a failed insert.
        database.insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
