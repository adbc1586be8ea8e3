package cn.jpush.im.android.helpers;

import android.database.Cursor;

import cn.jpush.im.android.cache.DbAccess;

import java.util.ArrayList;
import java.util.List;

public final class LocalDataCleaner {
    /** Empties every table of the database: users, conversations, groups and each conversation's own. */
    public static void clear() {
        List<String> tables = new ArrayList<>();
        Cursor c = DbAccess.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String table : tables) {
            DbAccess.execSQL("DELETE FROM " + table);
        }
    }
}
