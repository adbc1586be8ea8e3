package cn.jpush.im.android.cache.event;

public final class ConversationEventFactory {
    /** The table of a conversation's received message ids. */
    public static String createTableSql(String sessionKey) {
        return "CREATE TABLE IF NOT EXISTS " + sessionKey + " (msg_id INTEGER PRIMARY KEY, ctime INTEGER)";
    }
}
