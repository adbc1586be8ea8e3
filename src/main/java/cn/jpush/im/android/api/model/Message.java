/*
 * Read-only view of a message: its content and type, creation time and server id.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;

public interface Message {
    ContentType getContentType();

    MessageContent getContent();

    long getCreateTime();

    long getServerMessageId();
}
