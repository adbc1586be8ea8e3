package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.cache.ConversationDb;
import cn.jpush.im.android.cache.DbAccess;

/** Drops the tables of a deleted conversation: its messages and its received ids, both named "<prefix>_<key>". */
public final class ConversationTypeCleaner {
    public static void clear(ConversationType type, String targetId, String targetAppKey) {
        String key = ConversationDb.hashConversationKey(targetId, targetAppKey);
        for (String table : DbAccess.listTables("name LIKE ? ESCAPE '\\'", new String[]{"%\\_" + key})) {
            Logger.debug("ConversationTypeCleaner", "drop " + table + " of " + type + " conversation " + targetId);
            DbAccess.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }
}
