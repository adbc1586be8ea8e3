/*
 * Holds one shared instance that posts incoming messages to the app over the library's default
 * event bus and sets a message as the in-memory latest of its conversation.
 */
package cn.jpush.im.android.common;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.impl.MessageEntity;
import cn.jpush.im.android.utils.Logger;

public final class ConversationRegistry {
    private static final ConversationRegistry instance = new ConversationRegistry();

    public static ConversationRegistry getInstance() {
        return instance;
    }

    /** Posts a new message to the app. */
    public void postMessageEvent(int responseCode, String responseMessage, Message message) {
        Logger.debug("ConversationRegistry", "new message, " + responseCode + " " + responseMessage);
        // Only the message object is posted; the response code and text reach the debug log alone.
        EventBus.getDefault().post(message);
    }

    /** The message becomes its conversation's latest. */
    public void refreshLatestMessage(Message message) {
        ((MessageEntity) message).getConversation().setLatestMessage(message);
    }
}
