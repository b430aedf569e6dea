package com.ixteria.dur_novvot_dokon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The helper Splash caches. All members are in s_d_b_h_p_r, the type most screens use.
 */
public class DatabaseHelper extends s_d_b_h_p_r {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
