/*
 * Stores chat conversations of the single, group and chatroom types as rows in a local database
 * table, and rebuilds conversation objects from those rows. saveConversation checks the in-memory
 * ConversationCache under a shared lock. On a miss it builds a ConversationImpl or
 * ChatRoomConversation, fills its title and avatar from the user or group caches, and then inserts
 * or updates its row either right away or through chained Tasks. Updates, counts, deletes and
 * lookups all match rows the same way, built by buildWhereClause and buildWhereArgs in the same
 * column order. Every cursor reader closes its cursor whether or not it had rows. The static
 * initializer must run before any method, since the table name, column names, SQL fragments and
 * log texts are all taken from the decoded strings array.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppGlobals;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.cache.db.TaskExecutor;
import cn.jpush.im.android.cache.event.ConversationEventFactory;
import cn.jpush.im.android.impl.ChatRoomConversation;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.android.utils.ConversationTypeCleaner;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.NumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper with no instance state; the only shared state is the decoded string table and
 * the lock.
 */
public final class ConversationDb {

    /**
     * Decoded lookup table read by position everywhere in the class, so moving or removing an
     * entry changes which column, table or SQL fragment a method uses.
     */
    private static final String[] strings;
    /**
     * Serialises the cache lookup, object creation, schema statements and row write in
     * saveConversation.
     */
    private static final Object lock;

    static {
        String[] encoded = new String[]{
                "", "M|oP]|``RQa}ED", "", "", "{}sCYjLbHL", "zzuJ]", "m|tHL", "", "m|oP]|``RQa}r", "adoCJ",
                "brrRg|v`Bgc`fyQj", "bruCKzLu_Hk", "bruCKzLuC@z", "bruCKzLeGLk", "oe`RY|", "gw", "kkuTY", "zjqC", "zrsA]zL`VHevx", "zrsA]zLhB",
                "", "", "", "", ".DIcjK3", "]VMc{Z3Bim@G)\014\021.RR\006[afoR\030HANk\030m|oP]|``RQa}r", "", "", "", "",
                "", "bruCKzLeGLk3EckM", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "keuy",
                "", "", "", "gw!\033\0301", "MADglK3UgzBV!o~.]Nr\030KKHul]3", "", "", "", "", ".;hB\030G]Uc\177KA!vjG^@ta.XD\177\030OFUiq@PScuK]U\012\030}vsP]|LlCK}rfCggw!ovZVFcj\"3bIVzvoRgzjqC\030ZVYr\024.pnHLk}u\006lKKU\012\030madGLkLuOUk3HhlKTDt\021",
                "", "c`fy"
        };
        // Same length as the encoded array, so entry n of the input becomes entry n of strings.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // each character is XORed with a key that cycles every five characters
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Picks the key from the character's position modulo five; for example, the
                // character at index 7 has 7 % 5 = 2 and is XORed with 1, and the one at index 9
                // uses the default key 56.
                switch (i % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 56;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            // intern() makes each decoded string the canonical JVM instance, so it is shared with
            // any equal literal.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        lock = new Object();
    }

    /**
     * Appends the where fragment to the base count query strings[25], with the joining text
     * strings[24], only when where is non-empty; otherwise it counts with the base query alone.
     * The args are bound by position, so their number must match the placeholders in where.
     * Returns 0 for a null or empty cursor.
     */
    public static int countByWhere(String where, String[] args) {
        String sql = strings[25];
        if (!TextUtils.isEmpty(where)) {
            sql += strings[24] + where;
        }
        return readCount(DbAccess.rawQuery(sql, args));
    }

    /**
     * Maps a conversation onto column values for insert or update; the id, type, target id, unread
     * count, owner, title, app key, last read id and extra are always written.
     */
    private static ContentValues toContentValues(ConversationImpl entity) {
        ContentValues values = new ContentValues();
        values.put(strings[15], entity.getId());
        values.put(strings[17], entity.getType().toString());
        values.put(strings[19], entity.getTargetId());
        values.put(strings[4], entity.getUnReadMsgCnt());
        values.put(strings[9], entity.getOwner());
        values.put(strings[5], entity.getTitle());
        values.put(strings[18], entity.getTargetAppKey());
        values.put(strings[10], entity.getLastReadMsgId());
        values.put(strings[16], entity.getExtra());

        File avatar = entity.getAvatarFile();
        // The avatar column is only written when the file exists on disk, so on an update an
        // absent file leaves the stored path unchanged.
        if (avatar != null && avatar.exists()) {
            values.put(strings[14], avatar.getAbsolutePath());
        }


        // Only text messages store their text; every other content type stores an empty string.
        // The date comes from the message's create time or, when there is no latest message, from
        // the conversation's last message date.
        Message msg = entity.getLatestMessage();
        if (msg != null) {
            values.put(strings[11], msg.getContentType().toString());
            // compareTo returning 0 on an enum means the same constant, so this is a plain
            // equality test.
            if (msg.getContentType().compareTo(ContentType.text) == 0) {
                // The cast assumes that a message of the text content type always carries a
                // TextContent.
                TextContent content = (TextContent) msg.getContent();
                values.put(strings[12], content.getText());
            } else {
                values.put(strings[12], "");
            }

            values.put(strings[13], msg.getCreateTime());
        } else {
            values.put(strings[11], ContentType.text.toString());
            values.put(strings[12], "");
            values.put(strings[13], entity.getLastMsgDate());
        }

        return values;
    }

    /**
     * Asynchronous update of the matching row. It returns an already-finished false task when the
     * SDK is not initialised or targetId is null. type must be non-null because buildWhereArgs
     * calls toString on it.
     */
    protected static Task<Boolean> updateValues(ConversationType type, String targetId, String targetAppKey, final ContentValues values) {
        if (!ConfigChecker.checkInit(strings[35])) {
            return Task.forResult(false);
        }
        if (targetId == null) {
            Logger.warn(strings[1], strings[34] + type + strings[23] + targetId);
            return Task.forResult(false);
        }

        return DbAccess.updateAsync(strings[8], values, buildWhereClause(type), buildWhereArgs(type, targetId, targetAppKey));
    }

    /**
     * Unlike toContentValues, prompt messages also store their prompt text here. A null message
     * resets the type to text and the text to empty but leaves the stored date as it is.
     */
    protected static Task<Boolean> updateLatestMessage(ConversationType type, String targetId, String targetAppKey, Message message) {
        ContentValues values = new ContentValues();
        if (message != null) {
            values.put(strings[11], message.getContentType().toString());
            String text = "";
            if (ContentType.text == message.getContentType()) {
                text = ((TextContent) message.getContent()).getText();
            } else if (ContentType.prompt == message.getContentType()) {
                text = ((PromptContent) message.getContent()).getPromptText();
            }
            values.put(strings[12], text);
            values.put(strings[13], message.getCreateTime());
        } else {
            values.put(strings[11], ContentType.text.toString());
            values.put(strings[12], "");
        }


        return updateValues(type, targetId, targetAppKey, values);
    }

    /**
     * Uses the current time as the last message date, no explicit title, and the asynchronous
     * write path.
     */
    protected static ConversationImpl getOrCreateConversation(ConversationType type, String targetId, String targetAppkey) {
        return saveConversation(type, targetId, targetAppkey, null, ConfigChecker.getCurrentTime(), true);
    }

    /**
     * Returns null when the SDK is not initialised, when type is null or targetId is empty, or
     * when a group or chatroom id is not numeric. A cached conversation is returned as it is,
     * without touching the database or refreshing its title.
     */
    protected static ConversationImpl saveConversation(ConversationType type, String targetId, String targetAppKey, String targetTitle, long lastSendMsgDate, boolean asyn) {
        if (!ConfigChecker.checkInitAndNotify(strings[56], null)) {
            return null;
        }
        if (type == null || TextUtils.isEmpty(targetId)) {
            Logger.error(strings[1], strings[55] + type + strings[29] + targetId);
            return null;
        }


        // Group and chatroom ids must parse as a long, because fillConversationTitle parses group
        // ids with Long.parseLong; "123" passes here, while "abc" is logged and yields null.
        if (type == ConversationType.group || type == ConversationType.chatroom) {
            try {
                Long.parseLong(targetId);
            } catch (NumberFormatException e) {
                Logger.logException(strings[1], strings[51], e);
                return null;
            }
        }

        // A single chat with no app key falls back to this app's own key, so the cache lookup, the
        // key hash and the stored row all use the same value.
        if (ConversationType.single ==  type && TextUtils.isEmpty(targetAppKey)) {
            targetAppKey = JCoreInterface.getAppKey();
        }

        ConversationImpl conv;
        synchronized (lock) {
            // A cache hit returns early, while still inside the lock.
            if ((conv = ConversationCache.getInstance().getConversation(type, targetId, targetAppKey)) != null) {
                return conv;
            }
            if (type == ConversationType.single || type == ConversationType.group) {
                conv = new ConversationImpl();
                conv.setConversationType(type);
                conv.setTargetId(targetId);
                conv.setLastMsgDate(lastSendMsgDate);
                conv.setTargetAppKey(targetAppKey);
                // Both keys hash the same target id and app key; only their prefixes, strings[61]
                // and strings[49], make the owner and session key differ.
                String ownerKey = hashConversationKey(conv.getTargetId(), conv.getTargetAppKey());
                String sessionKey = hashConversationKey(conv.getTargetId(), conv.getTargetAppKey());
                conv.setOwner(new StringBuilder(strings[61]).append(ownerKey).toString());
                conv.setSessionKey(new StringBuilder(strings[49]).append(sessionKey).toString());

                Logger.debug(strings[1], new StringBuilder(strings[57]).append(conv.getSessionKey()).toString());
                // Both statements run synchronously, before the conversation row is written. The
                // first is built from the owner, and the second comes from
                // ConversationEventFactory for this session key.
                String prefConvSql = new StringBuilder(strings[54]).append(conv.getOwner()).append(strings[59]).toString();
                DbAccess.execSQL(prefConvSql);
                DbAccess.execSQL(ConversationEventFactory.createTableSql(conv.getSessionKey()));
            } else if (type == ConversationType.chatroom) {
                conv = new ChatRoomConversation();
                conv.setConversationType(type);
                conv.setTargetId(targetId);
                conv.setLastMsgDate(lastSendMsgDate);
            }

            fillConversationTitle(conv, targetTitle);
            // On the asynchronous path this method returns conv at once; the existence check and
            // the insert or update finish later.
            if (asyn) {
                // The values are taken now, inside the lock, so changes made to conv after the
                // method returns do not affect the row that is written.
                final ContentValues values = toContentValues(conv);
                ConversationType convType = conv.getType();
                String convTargetId = conv.getTargetId();
                String convAppKey = conv.getTargetAppKey();
                Task<Boolean> existsTask;
                // When the SDK is not initialised or a key is missing, the row is treated as
                // absent, which leads to an insert.
                if (!ConfigChecker.checkInit(strings[52])) {
                    existsTask = Task.forResult(false);
                } else if (convType != null && convTargetId != null) {
                    // count the rows that already hold this conversation
                    String where = buildWhereClause(convType);
                    String[] args = buildWhereArgs(convType, convTargetId, convAppKey);
                    String sql = strings[25];
                    // The same count query as countByWhere, but run asynchronously and mapped to a
                    // true or false result.
                    existsTask = DbAccess.rawQueryAsync(!TextUtils.isEmpty(where) ? sql + strings[24] + where : sql, args)
                            .continueWith(new Continuation<Cursor, Integer>() {
                                @Override
                                public Integer then(Task<Cursor> task) throws Exception {
                                    return readCount(task.getResult());
                                }
                            }).continueWith(new Continuation<Integer, Boolean>() {
                                @Override
                                public Boolean then(Task<Integer> task) throws Exception {
                                    Integer count = task.getResult();
                                    // A null count is treated as no existing row.
                                    return count != null && count > 0;
                                }
                            });
                } else {
                    Logger.warn(strings[1], new StringBuilder(strings[50]).append(convType).append(strings[29])
                            .append(convTargetId).append(strings[30]).append(convAppKey).toString());
                    existsTask = Task.forResult(false);
                }
                final ConversationImpl savedConv = conv;
                existsTask.onSuccess(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) throws Exception {
                        if (task.getResult()) {
                            // The update matches the row by conversation id through strings[53],
                            // while the existence check matched by type, target id and app key.
                            DbAccess.update(strings[8], values, strings[53], new String[]{savedConv.getId()});
                        } else {
                            DbAccess.insert(strings[8], values);
                        }
                        return null;
                    }
                });
            } else {
                // Blocking version of the same exists-then-update-or-insert sequence, finished
                // before the method returns.
                ContentValues values = toContentValues(conv);
                ConversationType convType = conv.getType();
                String convTargetId = conv.getTargetId();
                String convAppKey = conv.getTargetAppKey();
                boolean exists;
                if (ConfigChecker.checkInit(strings[58])) {
                    if (convType != null && convTargetId != null) {
                        exists = countByWhere(buildWhereClause(convType), buildWhereArgs(convType, convTargetId, convAppKey)) > 0;
                    } else {
                        Logger.warn(strings[1], new StringBuilder(strings[60]).append(convType).append(strings[29])
                                .append(convTargetId).append(strings[30]).append(convAppKey).toString());
                        exists = false;
                    }
                } else {
                    // An uninitialised SDK gives false, so the branch below inserts.
                    exists = false;
                }
                if (exists) {
                    DbAccess.update(strings[8], values, strings[53], new String[]{conv.getId()});
                } else {
                    DbAccess.insert(strings[8], values);
                }
            }
        }

        return conv;
    }


    /**
     * Any type other than group or chatroom matches on three columns: type, target id and target
     * app key. Group and chatroom match on type and target id only. buildWhereArgs must return
     * values in this same order.
     */
    private static String buildWhereClause(ConversationType type) {
        return ConversationType.group != type && ConversationType.chatroom != type
                ? NumberUtil.buildAndClause(new String[]{strings[17], strings[19], strings[18]})
                : NumberUtil.buildAndClause(new String[]{strings[17], strings[19]});
    }

    /**
     * Returns the absolute hashCode of targetId followed by targetAppKey, as a decimal string. For
     * example, "a" and "b" give "ab".hashCode() = 97*31+98 = 3105, so the result is "3105". A null
     * app key is concatenated as the text "null".
     */
    public static String hashConversationKey(String targetId, String targetAppKey) {
        Logger.debug(strings[1], new StringBuilder(strings[3]).append(targetId).append(strings[2]).append(targetAppKey).toString());
        Logger.debug(strings[1], new StringBuilder(strings[0]).append(String.valueOf(Math.abs((targetId + targetAppKey).hashCode()))).toString());
        return "" + Math.abs((targetId + targetAppKey).hashCode());
    }

    /**
     * Returns the owner column from every row, in query order; the list is empty when the table
     * has no rows.
     */
    public static List<String> listAllKeys() {
        return readOwners(DbAccess.query(strings[8], new String[]{strings[9]}, null, null, null, null));
    }

    /**
     * Appends one object per row to the caller's list, with an unchecked cast to T, and returns
     * that same list. The cursor is closed even if reading a row throws.
     */
    private static <T extends Conversation> List<T> fillConversations(Cursor c, List<T> list) {
        if (c != null && c.getCount() > 0) {
            try {
                while (c.moveToNext()) {
                    final ConversationImpl conv = readConversation(c);
                    list.add((T) conv);
                }
            } finally {
                c.close();
            }

        } else if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Loads every row, ordered by strings[31], into the given list.
     */
    protected static <T extends Conversation> List<T> loadConversations(List<T> list) {
        Cursor cursor = DbAccess.query(strings[8], null, null, null, strings[31], null);
        return fillConversations(cursor, list);
    }

    /**
     * Title order for single chats: the explicit title, then the user's note name, then the
     * nickname, then the target id. For groups: the explicit title, then the group name, then the
     * default group name, then the target id. Chatrooms use the explicit title or else the target
     * id.
     */
    private static void fillConversationTitle(ConversationImpl conv, String targetTitle) {
        File avatar = null;
        ConversationType type = conv.getType();
        String targetId = conv.getTargetId();
        String targetAppKey = conv.getTargetAppKey();
        UserInfo user;
        if (ConversationType.single == type) {
            // With no cached user, a single chat gets no avatar and takes the explicit title or
            // else the target id.
            user = UserCache.getInstance().getUserByName(targetId, targetAppKey);
            if (user != null) {
                avatar = user.getAvatarFile();
                if (!TextUtils.isEmpty(targetTitle)) {
                    Logger.debug(strings[1], new StringBuilder(strings[41]).append(targetTitle).toString());
                    conv.setTitle(targetTitle);
                } else if (!TextUtils.isEmpty(user.getNotename())) {
                    Logger.debug(strings[1], new StringBuilder(strings[38]).append(user.getNotename()).toString());
                    conv.setTitle(user.getNotename());
                } else if (!TextUtils.isEmpty(user.getNickname())) {
                    Logger.debug(strings[1], new StringBuilder(strings[44]).append(user.getNickname()).toString());
                    conv.setTitle(user.getNickname());
                } else {
                    Logger.debug(strings[1], strings[39]);
                    conv.setTitle(targetId);
                }
            } else {
                if (!TextUtils.isEmpty(targetTitle)) {
                    Logger.debug(strings[1], new StringBuilder(strings[41]).append(targetTitle).toString());
                    conv.setTitle(targetTitle);
                } else {
                    Logger.debug(strings[1], strings[42]);
                    conv.setTitle(targetId);
                }
            }
        } else if (ConversationType.group == type) {
            // Relies on the numeric check in saveConversation; rows rebuilt by readConversation
            // pass through here as well.
            long groupId = Long.parseLong(conv.getTargetId());
            GroupInfo groupInfo = GroupInfoCache.getGroupInfo(groupId);
            if (groupInfo != null) {
                avatar = groupInfo.getAvatarFile();
            }
            if (!TextUtils.isEmpty(targetTitle)) {
                Logger.debug(strings[1], new StringBuilder(strings[41]).append(targetTitle).toString());
                conv.setTitle(targetTitle);
            } else if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                Logger.debug(strings[1], new StringBuilder(strings[43]).append(groupInfo.getGroupName()).toString());
                conv.setTitle(groupInfo.getGroupName());
            } else if (groupInfo != null) {
                Logger.debug(strings[1], strings[36]);
                // targetTitle is empty on this branch, since a non-empty title was used above.
                conv.setTitle(GroupInfoCache.getDefaultGroupName(groupId, targetTitle));
            } else {
                Logger.debug(strings[1], strings[40]);
                conv.setTitle(targetId);
            }
        } else if (ConversationType.chatroom == type) {
            if (!TextUtils.isEmpty(targetTitle)) {
                Logger.debug(strings[1], new StringBuilder(strings[41]).append(targetTitle).toString());
                conv.setTitle(targetTitle);
            } else {
                conv.setTitle(targetId);
            }
        }

        // The avatar path is only set when the file exists; chatrooms never reach this with an
        // avatar.
        if (avatar != null && avatar.exists()) {
            Logger.debug(strings[1], new StringBuilder(strings[37]).append(avatar.getAbsolutePath()).toString());
            conv.setAvatarPath(avatar.getAbsolutePath());
        }
    }

    /**
     * Synchronous; returns the boolean result of DbAccess.update, or false from the checks in
     * updateWithValues.
     */
    protected static boolean updateExtra(ConversationType type, String targetId, String targetAppKey, String extra) {
        ContentValues values = new ContentValues();
        values.put(strings[16], extra);
        return updateWithValues(type, targetId, targetAppKey, values);
    }

    /**
     * Reads only the unread column of the matching rows; returns 0 when no row matches.
     */
    protected static int getUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        Cursor cursor = DbAccess.query(strings[8], new String[]{strings[4]}, buildWhereClause(type),
                buildWhereArgs(type, targetId, targetAppKey), null, null);
        return readUnreadCount(cursor);
    }

    /**
     * Asynchronously writes the given avatar path to the avatar column of the matching row.
     */
    protected static Task<Boolean> updateAvatar(ConversationType type, String targetId, String targetAppKey, String avatarPath) {
        ContentValues values = new ContentValues();
        values.put(strings[14], avatarPath);
        return updateValues(type, targetId, targetAppKey, values);
    }

    /**
     * Rebuilds one conversation from the row the cursor is on; the caller positions and closes the
     * cursor. ConversationType.valueOf and ContentType.valueOf throw when a stored name matches no
     * constant.
     */
    private static ConversationImpl readConversation(Cursor cursor) {
        ConversationImpl conv = null;
        String targetId;
        String targetName = null;
        ConversationType type;
        if (cursor != null) {
            targetId = cursor.getString(cursor.getColumnIndex(strings[19]));
            type = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(strings[17])));
            if (type == ConversationType.single
                    || type == ConversationType.group) {
                conv = new ConversationImpl();
            } else if (type == ConversationType.chatroom) {
                conv = new ChatRoomConversation();
                // Only chatroom rows pass their stored title on to fillConversationTitle; single
                // and group titles are worked out again from the caches.
                targetName = cursor.getString(cursor.getColumnIndex(strings[5]));
            }

            conv.setConversationId(cursor.getString(cursor.getColumnIndex(strings[15])));
            conv.setTargetId(targetId);
            conv.setConversationType(type);
            conv.setLatestType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(strings[11]))));
            conv.setLatestText(cursor.getString(cursor.getColumnIndex(strings[12])));
            conv.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(strings[13])));
            conv.setUnreadCount(cursor.getInt(cursor.getColumnIndex(strings[4])));
            conv.setOwner(cursor.getString(cursor.getColumnIndex(strings[9])));
            conv.setExtra(cursor.getString(cursor.getColumnIndex(strings[16])));
            String appKey = cursor.getString(cursor.getColumnIndex(strings[18]));
            // For a single-chat row with an empty app key, the in-memory conversation gets this
            // app's key, and a background update writes that key into every single-type row with
            // the same target id.
            if (TextUtils.isEmpty(appKey) && type == ConversationType.single) {
                conv.setTargetAppKey(JCoreInterface.getAppKey());
                // store the default app key for rows saved without one
                if (!ConfigChecker.checkInit(strings[48])) {
                    // In this branch and the next no update is queued; the in-memory key set above
                    // still applies.
                    Task.forResult(false);
                } else if (targetId == null) {
                    Logger.warn(strings[1], strings[45]);
                    Task.forResult(false);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(strings[18], JCoreInterface.getAppKey());
                    DbAccess.updateAsync(strings[8], values, NumberUtil.buildAndClause(new String[]{strings[17], strings[19]}),
                            new String[]{ConversationType.single.toString(), targetId});
                }
            } else {
                conv.setTargetAppKey(appKey);
            }

            fillConversationTitle(conv, targetName);
            // The session key is recomputed from the target id and app key, while the owner is
            // read as stored.
            String sessionKey = hashConversationKey(conv.getTargetId(), conv.getTargetAppKey());
            conv.setSessionKey(new StringBuilder(strings[49]).append(sessionKey).toString());
            conv.setLastReadMsgId(cursor.getLong(cursor.getColumnIndex(strings[10])));
            Logger.debug(strings[1], new StringBuilder(strings[46]).append(conv.getSessionKey()).toString());
            Logger.debug(strings[1], new StringBuilder(strings[47]).append(conv).toString());
        }

        return conv;
    }

    /**
     * Synchronous counterpart of updateValues with the same checks; returns false when the SDK is
     * not initialised or targetId is null.
     */
    protected static boolean updateWithValues(ConversationType type, String targetId, String targetAppKey, ContentValues values) {
        if (!ConfigChecker.checkInit(strings[20])) {
            return false;
        }
        if (targetId == null) {
            Logger.warn(strings[1], (strings[22]) + type + strings[23] + targetId);
            return false;
        }

        Logger.debug(strings[1], new StringBuilder(strings[21]).append(values).toString());
        return DbAccess.update(strings[8], values, buildWhereClause(type), buildWhereArgs(type, targetId, targetAppKey));
    }

    /**
     * When several rows match, the value of the last row is returned.
     */
    private static int readUnreadCount(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[4]));
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Asynchronously resets the unread count of the matching row to 0.
     */
    protected static Task<Boolean> clearUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        ContentValues values = new ContentValues();
        values.put(strings[4], 0);

        return updateValues(type, targetId, targetAppKey, values);
    }

    /**
     * Writes the column that readConversation uses as the chatroom title.
     */
    protected static Task<Boolean> updateName(ConversationType type, String targetId, String targetAppKey, String name) {
        ContentValues values = new ContentValues();
        values.put(strings[5], name);

        return updateValues(type, targetId, targetAppKey, values);
    }

    /**
     * Deletes the matching row asynchronously. Only when the delete reports true does it remove
     * the avatar file through AvatarCache and call ConversationTypeCleaner for this target. The
     * returned task carries the delete result.
     */
    static Task<Boolean> deleteConversation(final ConversationType type, final String targetId, final String targetAppKey, final String avatarPath) {
        if (type == null || targetId == null) {
            Logger.warn(strings[1], strings[27] + type + strings[23] + targetId + strings[28] + targetAppKey);
            return Task.forResult(false);
        }
        String table = strings[8];
        String where = buildWhereClause(type);
        String[] args = buildWhereArgs(type, targetId, targetAppKey);
        // The initialisation check is labelled with strings[26] followed by the table name; an
        // uninitialised SDK skips the delete and yields false.
        Task<Boolean> deleteTask = !ConfigChecker.checkInit(new StringBuilder(strings[26]).append(table).toString())
                ? Task.forResult(false)
                : TaskExecutor.getInstance(AppGlobals.context).getDatabase()
                        .delete(Task.forResult(null), table, where, args);
        return deleteTask
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        if (task.getResult()) {
                            if (avatarPath != null) {
                                AvatarCache.delete(avatarPath);
                            }
                            ConversationTypeCleaner.clear(type, targetId, targetAppKey);
                        }
                        return task.getResult();
                    }
                });
    }

    /**
     * Only the first row is read; returns null for a null or empty cursor and always closes it.
     */
    private static ConversationImpl readFirstConversation(Cursor cursor) {
        ConversationImpl conv = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    conv = readConversation(cursor);
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return conv;
    }

    /**
     * Returns null for a null type or id, or when the SDK is not initialised. If several rows
     * match, the first one in strings[31] order is used.
     */
    protected static ConversationImpl findConversation(ConversationType type, String targetId, String targetAppKey) {
        ConversationImpl conv = null;
        if (type == null || targetId == null) {
            Logger.warn(strings[1], (strings[33]) + type + strings[29]
                    + targetId + strings[30] + targetAppKey);
            return null;
        }
        String where = buildWhereClause(type);
        String[] args = buildWhereArgs(type, targetId, targetAppKey);
        String orderBy = strings[31];
        if (ConfigChecker.checkInit(strings[32])) {
            Cursor cursor = DbAccess.query(strings[8],
                    null, where, args, orderBy, null);
            conv = readFirstConversation(cursor);
        }
        return conv;
    }

    /**
     * Collects the owner column of every row and closes the cursor; returns an empty list for a
     * null cursor.
     */
    private static List<String> readOwners(Cursor c) {
        List<String> owners = new ArrayList<String>();
        if (c != null && c.getCount() > 0) {
            try {
                while (c.moveToNext()) {
                    String owner = c.getString(c.getColumnIndex(strings[9]));
                    owners.add(owner);
                }
            } finally {
                c.close();
            }

        } else if (c != null) {
            c.close();
        }
        return owners;
    }

    /**
     * type must be non-null; a single chat's args include targetAppKey as given. For example,
     * group target "100" gives {type.toString(), "100"}.
     */
    private static String[] buildWhereArgs(ConversationType type, String targetId, String targetAppKey) {
        return ConversationType.group != type && ConversationType.chatroom != type
                ? new String[]{type.toString(), targetId, targetAppKey}
                : new String[]{type.toString(), targetId};
    }

    /**
     * Reads the count column strings[6], keeping the value of the last row. A null or empty cursor
     * gives 0 and is still closed.
     */
    static int readCount(Cursor c) {
        int count = 0;
        if (c != null && c.getCount() > 0) {
            try {
                while (c.moveToNext()) {
                    count = c.getInt(c.getColumnIndex(strings[6]));
                }
            } finally {
                c.close();
            }

        } else if (c != null) {
            c.close();
        }
        Logger.debug(strings[1], new StringBuilder(strings[7]).append(count).toString());
        return count;
    }
}
