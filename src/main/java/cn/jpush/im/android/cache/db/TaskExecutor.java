package cn.jpush.im.android.cache.db;

import android.content.Context;

import cn.jpush.im.android.cache.DbAccess;

/** Runs database work after other tasks; it works on DbAccess's database. */
public final class TaskExecutor {
    private static TaskExecutor instance;

    public static synchronized TaskExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public DbAccess getDatabase() {
        return DbAccess.getInstance();
    }
}
