/*
 * Message content for group events. Its content type is always eventNotification, and the kind of
 * event sits in a protected field that only subclasses or this package can set; until then the
 * getter returns null.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_info_updated,
        group_member_keep_silence, group_member_keep_silence_cancel
    }

    protected EventNotificationType eventNotificationType;

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.eventNotification;
    }
}
