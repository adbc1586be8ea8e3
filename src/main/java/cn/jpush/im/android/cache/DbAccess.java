/*
 * Wraps one SQLiteOpenHelper over the file im.db at schema version 1 and exposes static helpers
 * that all run on its writable database. open must run before any helper, because every helper
 * reaches the database through the instance that open sets. onCreate builds the users,
 * conversations and groups tables on first open. The Async variants do their work at once on the
 * calling thread and wrap the finished result in a Task, while delete waits for another task.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** The one database: users, conversations and groups, and the tables each conversation creates. */
public final class DbAccess extends SQLiteOpenHelper {
    /**
     * Set by open and replaced on each later call; null until open runs.
     */
    private static DbAccess instance;

    /**
     * Work run by runInTransaction; its return value becomes that method's result.
     */
    interface Transaction {
        Object execInTransaction();
    }

    private DbAccess(Context context) {
        super(context, "im.db", null, 1);
    }

    /** Opens the database on the given context; JMessageClient.init calls it. */
    public static synchronized void open(Context context) {
        instance = new DbAccess(context);
        // Opening the writable database here runs onCreate on first use, so the tables exist
        // before any query.
        instance.getWritableDatabase();
    }

    public static synchronized DbAccess getInstance() {
        return instance;
    }

    private static SQLiteDatabase db() {
        return getInstance().getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (uid INTEGER, username TEXT, nickname TEXT, signature TEXT, gender TEXT,"
                + " birthday TEXT, region TEXT, address TEXT, avatar TEXT, appkey TEXT, star INTEGER DEFAULT 0,"
                + " mtime INTEGER DEFAULT 0, memo_name TEXT, blacklist INTEGER DEFAULT 0, nodisturb INTEGER DEFAULT 0,"
                + " isfriend INTEGER DEFAULT 0, notename TEXT, notetext TEXT, extras TEXT)");
        db.execSQL("CREATE TABLE conversations (id TEXT, type TEXT, target_id TEXT, target_appkey TEXT, title TEXT,"
                + " owner TEXT, unread_cnt INTEGER DEFAULT 0, last_read_msg_id INTEGER DEFAULT 0, extra TEXT, avatar TEXT,"
                + " latest_type TEXT, latest_text TEXT, latest_date INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE groups (gid INTEGER PRIMARY KEY, name TEXT, avatar TEXT, owner_uid INTEGER,"
                + " members TEXT, silenced TEXT, blocked INTEGER DEFAULT 0, nodisturb INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Commits only when execInTransaction returns normally; if it throws, endTransaction rolls
     * back and the exception passes on. The static helpers used inside share the same database
     * through db(), so they join the transaction.
     */
    public static Object runInTransaction(Transaction transaction) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            Object result = transaction.execInTransaction();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public static void execSQL(String sql) {
        db().execSQL(sql);
    }

    public static Cursor query(String table, String[] columns, String selection, String[] args, String orderBy, String limit) {
        return db().query(table, columns, selection, args, null, null, orderBy, limit);
    }

    public static Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    /** The names of the tables that the given condition on sqlite_master's name picks. */
    public static List<String> listTables(String nameCondition, String[] args) {
        List<String> tables = new ArrayList<>();
        // The condition is appended to the SQL as written and args bind its placeholders; only
        // entries of type table are listed, not indexes or views.
        Cursor c = rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND " + nameCondition, args);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return tables;
    }

    public static long insert(String table, ContentValues values) {
        // SQLite's insert returns the new row id, or -1 when the insert fails.
        return db().insert(table, null, values);
    }

    public static boolean update(String table, ContentValues values, String where, String[] args) {
        // True only when at least one row matched, which lets updateGroupInfo tell a missing row
        // from a completed update.
        return db().update(table, values, where, args) > 0;
    }

    public static Task<Cursor> rawQueryAsync(String sql, String[] args) {
        // The query runs now on the calling thread; the Task only holds its cursor, which the
        // caller must close.
        return Task.forResult(rawQuery(sql, args));
    }

    public static Task<Long> insertAsync(String table, ContentValues values) {
        return Task.forResult(insert(table, values));
    }

    public static Task<Boolean> updateAsync(String table, ContentValues values, String where, String[] args) {
        return Task.forResult(update(table, values, where, args));
    }

    /** Deletes the rows once the given task is done. */
    public <T> Task<Boolean> delete(Task<T> after, final String table, final String where, final String[] args) {
        // The delete runs in the continuation of the given task, so it waits for that task; it
        // returns true when any row was removed.
        return after.continueWith(new Continuation<T, Boolean>() {
            @Override
            public Boolean then(Task<T> task) {
                return getWritableDatabase().delete(table, where, args) > 0;
            }
        });
    }
}
