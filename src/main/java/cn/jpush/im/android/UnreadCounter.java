/*
 * Keeps a cached unread total that is recomputed only when refreshUnreadCount runs; getCount
 * returns the last computed value.
 */
package cn.jpush.im.android;

import android.database.Cursor;

import cn.jpush.im.android.cache.DbAccess;

/** Total of the unread messages, leaving out the conversations of users on no-disturb. */
public final class UnreadCounter {
    private static int count;

    public static int getCount() {
        return count;
    }

    public static void refreshUnreadCount() {
        // The LEFT JOIN matches only single conversations to their user by name and app key; group
        // rows and unmatched users get a null nodisturb, which IFNULL turns into 0, so they are
        // counted.
        Cursor c = DbAccess.rawQuery("SELECT SUM(c.unread_cnt) FROM conversations c LEFT JOIN users u"
                + " ON c.type = 'single' AND u.username = c.target_id AND u.appkey = c.target_appkey"
                + " WHERE IFNULL(u.nodisturb, 0) = 0", null);
        try {
            count = c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
