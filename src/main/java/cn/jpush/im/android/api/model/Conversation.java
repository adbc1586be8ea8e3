/*
 * Read-only view of a conversation: its type, target, title and latest message.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

public interface Conversation {
    ConversationType getType();

    String getTargetId();

    String getTitle();

    Message getLatestMessage();
}
