/*
 * Message value linking a local row id and a server id to its content, creation time and owning
 * conversation. Only the content can change, through the package-private setContent that
 * ConversationImpl.updateMessageContent uses.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

/** A message as its conversation's table holds it. */
public class MessageEntity implements Message {
    private final long id;
    private final long serverMessageId;
    private MessageContent content;
    private final long createTime;
    /**
     * Transient, so Java and Gson serialization leave out the back-reference to the conversation.
     */
    private final transient ConversationImpl conversation;

    MessageEntity(long id, long serverMessageId, MessageContent content, long createTime, ConversationImpl conversation) {
        this.id = id;
        this.serverMessageId = serverMessageId;
        this.content = content;
        this.createTime = createTime;
        this.conversation = conversation;
    }

    public long getId() {
        return id;
    }

    @Override
    public long getServerMessageId() {
        return serverMessageId;
    }

    @Override
    public ContentType getContentType() {
        // Delegates to the content, so a null content makes this throw.
        return content.getContentType();
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    void setContent(MessageContent content) {
        this.content = content;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    public ConversationImpl getConversation() {
        return conversation;
    }
}
