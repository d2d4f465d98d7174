/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxLocalStorage: the script side's local storage, kept
 * for real as key/value rows in an SQLite database (jsb.sqlite, table data). Only the members this
 * project calls; setContext is this project's addition (the stock class takes the activity).
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Cocos2dxLocalStorage {
    private static Context context;
    private static String table = "data";
    private static SQLiteOpenHelper helper;
    private static SQLiteDatabase db;

    public static void setContext(Context c) {
        context = c;
    }

    public static boolean init(String dbName, String tableName) {
        if (context == null) {
            return false;
        }
        table = tableName;
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        db = helper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    /** Null when the key is absent. */
    public static String getItem(String key) {
        try (Cursor c = db.rawQuery("SELECT value FROM " + table + " WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static void setItem(String key, String value) {
        db.execSQL("REPLACE INTO " + table + "(key, value) VALUES (?, ?)", new Object[]{key, value});
    }
}
