package com.ixteria.dur_novvot_dokon;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local SQLite helper, one for the process (Splash.Mal_ulanish). Splash.createTables makes
 * the tables, so onCreate and onUpgrade do nothing. Each queryData with values before its SQL runs
 * one INSERT or UPDATE with those values bound in order; a null value is bound as NULL.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void queryData(String sql) {
        // For statements without result rows; nothing is bound, so sql must hold its values
        // itself.
        getWritableDatabase().execSQL(sql);
    }

    public Cursor getData(String sql) {
        // The caller owns the returned cursor and must close it; the callers use
        // try-with-resources.
        return getWritableDatabase().rawQuery(sql, null);
    }

    public boolean isFieldExist(String table, String column) {
        // PRAGMA rather than the columns of a SELECT: a cached SELECT keeps its old columns after
        // an ALTER TABLE.
        try (Cursor cursor = getData("PRAGMA table_info(" + table + ")")) {
            while (cursor.moveToNext()) {
                // Column 1 of table_info is the column name. equals is case-sensitive, so column
                // must be spelt as it was created.
                if (column.equals(cursor.getString(1))) return true;
            }
        }
        return false;
    }

    private void execSQL(String sql, Object... values) {
        // values fill the ? of sql by position, so their number must match the placeholders.
        getWritableDatabase().execSQL(sql, values);
    }

    /**
     * Each overload binds its letters in order, then takes sql last.
     */
    public void queryData(String a, String sql) {
        execSQL(sql, a);
    }

    public void queryData(String a, String b, String sql) {
        execSQL(sql, a, b);
    }

    public void queryData(String a, String b, String c, String d, String sql) {
        execSQL(sql, a, b, c, d);
    }

    public void queryData(String a, String b, String c, String d, String e, String f, String sql) {
        execSQL(sql, a, b, c, d, e, f);
    }

    public void queryData(String a, String b, String c, String d, String e, String f, String g, String sql) {
        execSQL(sql, a, b, c, d, e, f, g);
    }

    public void queryData(String a, String b, String c, String d, String e, String f, String g,
                          String h, String i, String j, String k, String sql) {
        execSQL(sql, a, b, c, d, e, f, g, h, i, j, k);
    }

    public void queryData(String a, String b, String c, String d, String e, String f, String g,
                          String h, String i, String j, String k, String l, String m, String sql) {
        execSQL(sql, a, b, c, d, e, f, g, h, i, j, k, l, m);
    }
}
