/*
 * Immutable content for a group event notification: the group, the acting user, the affected users
 * by id and by name, and optionally the member set after the event. Instances come from create,
 * which refuses a missing event type, or from the public constructor.
 */
package cn.jpush.im.android.entity;

import cn.jpush.im.android.api.content.EventNotificationContent;

import java.util.Collection;
import java.util.List;

/** A group event as a message: who did it, to whom (uids and user names), and the members after it. */
public class GroupEventContent extends EventNotificationContent {
    private final long groupId;
    private final long operatorUid;
    private final List<Long> uids;
    private final List<String> userNames;
    private final boolean containsGroupMembers;
    private final Collection<Long> members;

    public GroupEventContent(long groupId, long operatorUid, EventNotificationType type, List<Long> uids,
            List<String> userNames, boolean containsGroupMembers, Collection<Long> members) {
        this.groupId = groupId;
        this.operatorUid = operatorUid;
        this.eventNotificationType = type;
        this.uids = uids;
        this.userNames = userNames;
        this.containsGroupMembers = containsGroupMembers;
        this.members = members;
    }

    public static GroupEventContent create(long groupId, long operatorUid, EventNotificationType type, List<Long> uids,
            List<String> userNames, Collection<Long> members) {
        // Without an event type no content is built, so callers of create must handle a null
        // result.
        if (type == null) {
            return null;
        }
        // containsGroupMembers is derived from members: a null collection marks the event as
        // carrying no member list, while an empty one still counts as present.
        return new GroupEventContent(groupId, operatorUid, type, uids, userNames, members != null, members);
    }

    public long getGroupId() {
        return groupId;
    }

    public long getOperatorUid() {
        return operatorUid;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}
