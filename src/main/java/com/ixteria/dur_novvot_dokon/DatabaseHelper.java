package com.ixteria.dur_novvot_dokon;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local SQLite helper, one for the process (Splash.Mal_ulanish). Splash.createTables makes
 * the tables, so onCreate and onUpgrade do nothing. Each m_q_sh_N_t_k runs one INSERT or UPDATE with its N values bound in order; a null
 * value is bound as NULL.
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
        getWritableDatabase().execSQL(sql);
    }

    public Cursor getData(String sql) {
        return getWritableDatabase().rawQuery(sql, null);
    }

    public boolean isFieldExist(String table, String column) {
        // PRAGMA rather than the columns of a SELECT: a cached SELECT keeps its old columns after
        // an ALTER TABLE.
        try (Cursor cursor = getData("PRAGMA table_info(" + table + ")")) {
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(1))) return true;
            }
        }
        return false;
    }

    private void m_q(String sql, Object... values) {
        getWritableDatabase().execSQL(sql, values);
    }

    public void m_q_sh_1_t_k(String a, String sql) {
        m_q(sql, a);
    }

    public void m_q_sh_2_t_k(String a, String b, String sql) {
        m_q(sql, a, b);
    }

    public void m_q_sh_4_t_k(String a, String b, String c, String d, String sql) {
        m_q(sql, a, b, c, d);
    }

    public void m_q_sh_6_t_k(String a, String b, String c, String d, String e, String f, String sql) {
        m_q(sql, a, b, c, d, e, f);
    }

    public void m_q_sh_7_t_k(String a, String b, String c, String d, String e, String f, String g, String sql) {
        m_q(sql, a, b, c, d, e, f, g);
    }

    public void m_q_sh_11_t_k(String a, String b, String c, String d, String e, String f, String g,
                              String h, String i, String j, String k, String sql) {
        m_q(sql, a, b, c, d, e, f, g, h, i, j, k);
    }

    public void m_q_sh_13_t_k(String a, String b, String c, String d, String e, String f, String g,
                              String h, String i, String j, String k, String l, String m, String sql) {
        m_q(sql, a, b, c, d, e, f, g, h, i, j, k, l, m);
    }
}
