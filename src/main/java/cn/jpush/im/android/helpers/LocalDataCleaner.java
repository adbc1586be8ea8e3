package cn.jpush.im.android.helpers;

import cn.jpush.im.android.cache.DbAccess;

public final class LocalDataCleaner {
    /** Empties every table of the database: users, conversations, groups and each conversation's own. */
    public static void clear() {
        for (String table : DbAccess.listTables("name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null)) {
            DbAccess.execSQL("DELETE FROM " + table);
        }
    }
}
