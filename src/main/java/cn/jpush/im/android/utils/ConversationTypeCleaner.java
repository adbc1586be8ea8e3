package cn.jpush.im.android.utils;

import android.database.Cursor;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.cache.ConversationDb;
import cn.jpush.im.android.cache.DbAccess;

import java.util.ArrayList;
import java.util.List;

/** Drops the tables of a deleted conversation: its messages and its received ids, both named "<prefix>_<key>". */
public final class ConversationTypeCleaner {
    public static void clear(ConversationType type, String targetId, String targetAppKey) {
        String key = ConversationDb.hashConversationKey(targetId, targetAppKey);
        Cursor c = DbAccess.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ? ESCAPE '\\'",
                new String[]{"%\\_" + key});
        List<String> tables = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String table : tables) {
            Logger.debug("ConversationTypeCleaner", "drop " + table + " of " + type + " conversation " + targetId);
            DbAccess.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }
}
