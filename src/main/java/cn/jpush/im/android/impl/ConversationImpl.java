/*
 * Conversation model that keeps its metadata in fields and reads and writes its messages through
 * DbAccess. The table named by owner holds message rows, and the one named by sessionKey holds
 * received server ids. createReceiveMessage inserts a row, wraps it in a MessageEntity bound to
 * this conversation, and pushes it as latest to both ConversationRegistry and ConversationCache.
 * getLatestMessage and getMessage read single rows back, choosing the content class from the
 * stored type and decoding the JSON through ExtrasCodec.
 */
package cn.jpush.im.android.impl;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.cache.ConversationCache;
import cn.jpush.im.android.cache.DbAccess;
import cn.jpush.im.android.common.ConversationRegistry;
import cn.jpush.im.android.entity.GroupEventContent;
import cn.jpush.im.android.utils.ExtrasCodec;

import java.io.File;
import java.util.UUID;

/** A conversation; its messages are in the table named by its owner, its received ids in the one named by its session key. */
public class ConversationImpl implements Conversation {
    /**
     * Random UUID for each new instance; setConversationId overwrites it.
     */
    private String id = UUID.randomUUID().toString();
    private ConversationType type;
    private String targetId;
    private String targetAppKey;
    private String title;
    /**
     * Name of the table holding this conversation's message rows; while it is null,
     * getLatestMessage skips its lazy read.
     */
    private String owner;
    /**
     * Name of the table that records received server message ids with their ctime.
     */
    private String sessionKey;
    private int unreadCount;
    private long lastReadMsgId;
    private String extra;
    private String avatarPath;
    /**
     * These three summary fields change only through their setters; createReceiveMessage does not
     * update them.
     */
    private ContentType latestType;
    private String latestText;
    private long lastMsgDate;
    /**
     * Cached latest message; null means not yet loaded, so getLatestMessage queries the table.
     */
    private Message latestMessage;
    private Object targetInfo;

    public String getId() {
        return id;
    }

    public void setConversationId(String id) {
        this.id = id;
    }

    @Override
    public ConversationType getType() {
        return type;
    }

    public void setConversationType(ConversationType type) {
        this.type = type;
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getUnReadMsgCnt() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public void setLastReadMsgId(long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public File getAvatarFile() {
        return avatarPath == null ? null : new File(avatarPath);
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public ContentType getLatestType() {
        return latestType;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public String getLatestText() {
        return latestText;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    /** The user (single) or group this conversation is with, where it is known. */
    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    @Override
    public Message getLatestMessage() {
        // Loads the row with the newest create_time, with ties broken by the higher row id. If the
        // table is empty, the field stays null and the query runs again on the next call.
        if (latestMessage == null && owner != null) {
            latestMessage = readMessage(null, null, "create_time DESC, id DESC");
        }
        return latestMessage;
    }

    public void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    /**
     * Stores the content type, the encoded content, the server id and the create time as a new row
     * in the owner table. The row id returned by the insert becomes the message's local id.
     */
    public Message createReceiveMessage(MessageContent content, String fromName, String fromType, String fromAppKey,
            long createTime, long serverMessageId, String extras) {
        ContentValues values = contentValues(content);
        values.put("server_message_id", serverMessageId);
        values.put("create_time", createTime);
        long rowId = DbAccess.insert(owner, values);
        MessageEntity message = new MessageEntity(rowId, serverMessageId, content, createTime, this);
        // The registry sets latestMessage on the entity's conversation, which is this one. The
        // cache then gets the same message with this conversation's type, target id and app key.
        ConversationRegistry.getInstance().refreshLatestMessage(message);
        ConversationCache.getInstance().updateLatestMessage(type, targetId, targetAppKey, message);
        return message;
    }

    /**
     * Looks up by server id rather than by row id; with no match the result is null. No order is
     * given, so if several rows share the id, the database picks which one comes back.
     */
    public Message getMessage(long serverMessageId) {
        return readMessage("server_message_id = ?", new String[]{String.valueOf(serverMessageId)}, null);
    }

    /**
     * Updates the in-memory entity first, then rewrites only content_type and content of the row
     * matched by local id; the server id and create time are left as they are.
     */
    public void updateMessageContent(MessageEntity message, MessageContent content) {
        message.setContent(content);
        DbAccess.update(owner, contentValues(content), "id = ?", new String[]{String.valueOf(message.getId())});
    }

    /**
     * Writes to the session-key table, not the message table; nothing here checks for duplicates.
     */
    public void addReceivedId(long serverMessageId, long ctime) {
        ContentValues values = new ContentValues();
        values.put("msg_id", serverMessageId);
        values.put("ctime", ctime);
        DbAccess.insert(sessionKey, values);
    }

    /**
     * Column values shared by insert and update: the type's toString, which readMessage reads back
     * with ContentType.valueOf, and the content encoded by ExtrasCodec.
     */
    private static ContentValues contentValues(MessageContent content) {
        ContentValues values = new ContentValues();
        values.put("content_type", content.getContentType().toString());
        values.put("content", ExtrasCodec.encode(content));
        return values;
    }

    private MessageEntity readMessage(String selection, String[] args, String orderBy) {
        // Reads at most one row (limit "1"). Selection, args and order pass straight through, so a
        // null selection means the whole table.
        Cursor c = DbAccess.query(owner, null, selection, args, orderBy, "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // valueOf throws on an unknown type name. Text and prompt map to their own classes,
            // and every other type is decoded as GroupEventContent; for example, a stored prompt
            // type becomes PromptContent.
            ContentType contentType = ContentType.valueOf(c.getString(c.getColumnIndexOrThrow("content_type")));
            Class<? extends MessageContent> contentClass = contentType == ContentType.text ? TextContent.class
                    : contentType == ContentType.prompt ? PromptContent.class : GroupEventContent.class;
            return new MessageEntity(c.getLong(c.getColumnIndexOrThrow("id")),
                    c.getLong(c.getColumnIndexOrThrow("server_message_id")),
                    ExtrasCodec.fromJson(c.getString(c.getColumnIndexOrThrow("content")), contentClass),
                    c.getLong(c.getColumnIndexOrThrow("create_time")), this);
        } finally {
            // Closed in finally so the cursor is released on the null return and on a decode
            // exception too.
            c.close();
        }
    }
}
