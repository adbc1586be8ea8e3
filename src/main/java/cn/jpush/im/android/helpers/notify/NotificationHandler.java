/*
 * Processes batches of server event notifications for the current user. Each event is checked for
 * readiness and for duplicates, routed by its numeric type to logout, list refresh, contact,
 * group-membership or message-retraction handling, and then recorded in ReceivedEventCache. Group
 * membership events first pass through a name lookup whose GroupEventCallback calls back into the
 * synchronized member methods here. Those methods write the group row through GroupInfoCache,
 * mirror the change into ConversationCache only when that write succeeds, and post a notification
 * message into the group conversation. Messages are posted when the group flag stored under
 * strings[16] is 0, or, for silence and removal events, when the current user is among the
 * affected uids.
 */
package cn.jpush.im.android.helpers.notify;

import android.content.ContentValues;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.cache.ConversationCache;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.cache.ReceivedEventCache;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.common.ConversationRegistry;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.entity.GroupEventContent;
import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.impl.MessageEntity;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.LocalDataCleaner;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.android.utils.ExtrasCodec;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.NumberUtil;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NotificationHandler extends BaseEventHandler {

    static final String TAG;
    /**
     * Table read by index throughout this class. Some entries are log text, while others are keys
     * for ContentValues and GroupInfoCache, so reordering the array would change which stored
     * fields are read and written.
     */
    static final String[] strings;
    static {
        String[] arrayOfString = new String[]{
                "1\037m;\010t\010d'\0315\015qu\0245\007l9\0310S(", "t\014p!\0165S(", "1\037m;\010t\032c<\014$\014lo\\:\006|u\020;\016o0\030t\000f", "t\033m!\011&\007(6\0230\0142u", "!\032m'\\0\014d0\0101\015", "$\010{&\013;\033lu\037<\010f2\0310", "&\014|'\0357\0352u\0321\035k=\\ \001mu\011'\014zu\032=\033{!", "t\035go\\",
                "t\016a1Ft", "7\006f!\0357\035(0\0121\007|u\032&\006eu", "1\037m;\010t\033m6\031=\037m1Ft", "<\010f1\0201,~0\022 \032", "!\032m'\\8\006o2\0310Ig \010", "!\007c;\023#\007(0\0121\007|u\010-\031mo\\", "'\034k6\031'\032", "5\015e<\022",
                "6\005g6\0271\015", "9\014e7\031&\032(;\023 I{4\0121\015", "9\014e7\031&\032", "\035I\1774\017t\010l1\0310S(3\031 \012`u\010<\014(2\016;\034x", ":\006(&\0258\014f6\031t\004m&\0175\016mo\\3\033g \014t\013d:\037?\014l", "'\000d0\0227\014l", ":\006l<\017 \034z7", ":\006(0\004=\035(8\031'\032i2\031nIo'\023!\031(7\020;\012c0\030",
                "9\014e7\031&\032(;\023 I{4\0121\015", "&\014|'\0357\035m1Ft", "\015\006}u\0161\035z4\037 \014lu\035t\004m&\0175\016m", "&\014|'\0357\035m1\\9\014{&\0353\014(;\023 In:\011:\015", "t\033m!\0165\012|0\030t\010(8\031'\032i2\031", "&\014|'\0357\0352u\022;Ik:\022\"\014z&\035 \000g;", ";\036f0\016\013\034a1", ":\006('\0319\006~4\020t\004m&\0175\016mo\\3\033g \014t\013d:\037?\014l"
        };
        // Every entry is run through decrypt once at class load. TAG is set afterwards from the
        // simple class name.
        for (int index = 0; index < arrayOfString.length; index++) {
            arrayOfString[index] = decrypt(arrayOfString[index]);
        }
        strings = arrayOfString;
        TAG = NotificationHandler.class.getSimpleName();
    }

    /**
     * XORs each character with a key that cycles over five characters by position modulo 5, then
     * interns the result. For example, position 6 gives 6 % 5 = 1 and uses 'i'.
     */
    private static String decrypt(String encrypted) {
        char[] charArray = encrypted.toCharArray();
        for (int stringDecryptPosition = 0; stringDecryptPosition < charArray.length; stringDecryptPosition++) {
            char c;
            if (stringDecryptPosition % 5 == 0) {
                c = 'T';
            } else if (stringDecryptPosition % 5 == 1) {
                c = 'i';
            } else if (stringDecryptPosition % 5 == 2) {
                c = '\b';
            } else if (stringDecryptPosition % 5 == 3) {
                c = 'U';
            } else {
                c = '|';
            }
            charArray[stringDecryptPosition] = (char) ((int) charArray[stringDecryptPosition] ^ (int) c);
        }
        return new String(charArray).intern();
    }

    /**
     * Persists a new member set when one is given, then posts a group_member_added message. A null
     * memberSet skips persistence entirely, while an empty one is saved as an empty list.
     */
    private static void saveAndNotifyMemberAdded(long fromUid, long gid, long eid, long ctime,
            List<Long> uidList, List<String> nameList,
            Collection<Long> memberSet) {

        // 如果从服务器拿到了最新群成员，则需要保存更新
        if (memberSet != null) {
            ContentValues cv = new ContentValues();
            cv.put(strings[18], ExtrasCodec.encodeUids(memberSet));
            // ConversationCache is updated only after the stored row changes, so the in-memory
            // members never run ahead of the stored ones. On failure the old in-memory list stays.
            boolean success = GroupInfoCache.updateGroupInfo(gid, cv);
            if (success) {
                ConversationCache.getInstance().setGroupMembers(gid, memberSet);

            } else {
                Logger.warn(TAG, strings[17]);
            }

        }

        // 处理事件通知


        GroupEventContent event = GroupEventContent.create(gid, fromUid,
                EventNotificationContent.EventNotificationType.group_member_added, uidList, nameList, memberSet);
        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);

        // The message is posted only when this flag is 0, and a conversation is created on demand
        // only in that case.
        int status = GroupInfoCache.getIntValue(gid, strings[16]);
        if (conversation == null && 0 == status && event != null) {
            conversation = ConversationCache.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && 0 == status && event != null) {
            // Apart from strings[15], the event's ctime and its id, all text fields are empty. The
            // message is then posted with code 0.
            Message msg = conversation.createReceiveMessage(event, "", strings[15], "", ctime, eid, "");
            ConversationRegistry.getInstance().postMessageEvent(0, strings[14], msg);
        }
    }

    /**
     * When the current user is among the added uids, the member set is taken from the server
     * through GetGroupInfoTask. Otherwise the locally stored set is extended. In both paths
     * saveAndNotifyMemberAdded does the saving and posting.
     */
    final synchronized void handleMembersAdded(final long fromUid, final long gid, final long eid,
            final List<Long> uidList, final List<String> nameList, final long ctime) {
        long myUid = CurrentUser.getUid();
        // A uid of 0 means no current user id is known, so the local branch is taken.
        if (0 != myUid && uidList.contains(myUid)) {
            Logger.info(TAG, strings[19]);
            new GetGroupInfoTask(gid, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int status, String desc, GroupInfo groupInfo) {
                    Set<Long> memberSet = null;
                    if (0 == status) {
                        // On success the server's list replaces the local one. The cast relies on
                        // the task delivering a GroupInfo2.
                        memberSet = ((GroupInfo2) groupInfo).getMemberUids();

                    } else {
                        // Fallback: local members plus the new uids. For example, {1, 2} with [3]
                        // added gives {1, 2, 3}. An empty or missing local set becomes an empty
                        // set, which is then saved and so clears the stored members.
                        memberSet = GroupInfoCache.getMemberUids(gid);
                        if (memberSet != null && !memberSet.isEmpty()) {
                            memberSet.addAll(uidList);
                        } else {
                            // 本地没有成员或者拿本地成员失败
                            memberSet = new LinkedHashSet<Long>();
                        }
                    }
                    saveAndNotifyMemberAdded(fromUid, gid, eid,
                            ctime, uidList, nameList, memberSet);
                }
            }, true, false).execute();
        } else {
            // Here a null local set stays null, so nothing is saved. An empty one stays empty,
            // because the uids are added only to a non-empty set.
            Set<Long> memberSet = GroupInfoCache.getMemberUids(gid);
            if (memberSet != null && !memberSet.isEmpty()) {
                memberSet.addAll(uidList);
            }
            saveAndNotifyMemberAdded(fromUid, gid, eid,
                    ctime, uidList, nameList, memberSet);
        }
    }

    /**
     * Modes 1 and 2 add or remove the uids from the stored silence set. Any other mode rewrites
     * the set unchanged and leaves the notification type null.
     */
    synchronized void setMembersSilence(long fromUid, long gid, long eid, List<Long> uidList,
                                                    List<String> nameList, long ctime, int isKeepSilence) {
        Set<Long> silenceMemberSet = GroupInfoCache.getSilenceUids(gid);
        // With no stored silence set, neither storage nor cache is touched, but the notification
        // step below still runs.
        if (silenceMemberSet != null) {
            ContentValues cv = new ContentValues();
            if (1 == isKeepSilence) {
                silenceMemberSet.addAll(uidList);
            } else if (2 == isKeepSilence) {
                silenceMemberSet.removeAll(uidList);
            }
            cv.put(strings[21], ExtrasCodec.encodeUids(silenceMemberSet));
            boolean success = GroupInfoCache.updateGroupInfo(gid, cv);
            if (success) {
                if (1 == isKeepSilence) {
                    ConversationCache.getInstance().addSilenceMembers(gid, uidList);
                } else if (2 == isKeepSilence) {
                    ConversationCache.getInstance().removeSilenceMembers(gid, uidList);
                }

            }

        }
        // If the current user is among the uids, the conversation is created and the message
        // posted even when the group flag is not 0.
        boolean meAdded = uidList.contains(CurrentUser.getUid());

        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);
        int status = GroupInfoCache.getIntValue(gid, strings[16]);
        if (conversation == null && (0 == status || meAdded)) {
            conversation = ConversationCache.getInstance().createGroupConversation(gid);
        }

        if (conversation != null && (0 == status || meAdded)) {
            EventNotificationContent.EventNotificationType type = null;
            if (1 == isKeepSilence) {
                type = EventNotificationContent.EventNotificationType.group_member_keep_silence;
            } else if (2 == isKeepSilence) {
                type = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
            }

            GroupEventContent event =
                GroupEventContent.create(gid, fromUid, type, uidList, nameList, null);
            if (event != null) {
                Message msg = conversation.createReceiveMessage(event, "", strings[15], "", ctime, eid, "");
                ConversationRegistry.getInstance().postMessageEvent(0, strings[14], msg);
            }
        } else {
            Logger.debug(TAG, strings[20]);
        }
    }

    /**
     * Removes the uids from the stored members and the silence list, records a sender id parsed
     * from eventData, and posts a group_member_exit message.
     */
    synchronized void removeMembers(long fromUid, long gid, long eid, List<Long> uidList,
            List<String> nameList, long ctime, String eventData) {
        Set<Long> memberSet = GroupInfoCache.getMemberUids(gid);
        if (memberSet != null) {
            // For example, members {1, 2, 3} with [2] removed become {1, 3}. The silence set is
            // trimmed the same way, but only when it exists.
            memberSet.removeAll(uidList);
            ContentValues cv = new ContentValues();
            cv.put(strings[18], ExtrasCodec.encodeUids(memberSet));
            Set<Long> silenceMemberSet = GroupInfoCache.getSilenceUids(gid);
            if (silenceMemberSet != null) {
                silenceMemberSet.removeAll(uidList);
                cv.put(strings[21], ExtrasCodec.encodeUids(silenceMemberSet));
            }

            putSenderId(cv, eventData);

            // The cache is trimmed only when the stored write succeeds. The silence cache is
            // trimmed only if a silence set was read.
            boolean success = GroupInfoCache.updateGroupInfo(gid, cv);
            if (success) {
                ConversationCache.getInstance().removeGroupMembers(gid, uidList);
                if (silenceMemberSet != null) {
                    ConversationCache.getInstance().removeSilenceMembers(gid, uidList);
                }
            } else {
                Logger.warn(TAG, strings[24]);
            }
        }

        // True when the current user left or was removed.
        boolean activeExit = uidList.contains(CurrentUser.getUid());
        // The flag is read before the reset below, so the reset only affects later events for this
        // group.
        int status = GroupInfoCache.getIntValue(gid, strings[16]);

        // 主动退群或者被移除群
        if (activeExit) {
            // Both group flags are cleared for the group the current user has just left.
            ContentValues cv = new ContentValues();
            cv.put(strings[16], 0);
            cv.put(strings[22], 0);
            GroupInfoCache.updateGroupFlags(gid, cv);
        }

        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);
        // A conversation is created only if a message will be posted into it.
        if (conversation == null && (0 == status || activeExit)) {
            conversation = ConversationCache.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && (0 == status || activeExit)) {
            GroupEventContent event = GroupEventContent.create(gid, fromUid, EventNotificationContent.EventNotificationType.group_member_exit, uidList, nameList, null);
            if (event != null) {
                Message msg = conversation.createReceiveMessage(event, "", strings[15], "", ctime, eid, "");
                ConversationRegistry.getInstance().postMessageEvent(0, strings[14], msg);
            }
        } else {
            Logger.debug(TAG, strings[23]);
        }
    }

    /**
     * A parsed value of 0 is not stored, so the existing sender field is left as it was.
     */
    private static void putSenderId(ContentValues cv, String eventData) {
        long senderId = NumberUtil.parseLong(eventData);
        if (0 != senderId) {
            cv.put(strings[30], senderId);
        }
    }

    /**
     * Starts a refresh of the group info with no callback and posts the group_info_updated message
     * without waiting for it.
     */
    static void handleGroupInfoUpdated(EventNotification receivedEvent) {
        long gid = receivedEvent.getGid();
        new GetGroupInfoTask(gid, null, false, false).execute();

        // The content is built with the constructor rather than create, so it is never null here.
        GroupEventContent content =
            new GroupEventContent(gid, receivedEvent.getFromUid(), EventNotificationContent.EventNotificationType.group_info_updated, null, null, false, null);

        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);
        int status = GroupInfoCache.getIntValue(gid, strings[16]);

        if (conversation == null && 0 == status) {
            conversation = ConversationCache.getInstance().createGroupConversation(gid);
        }

        if (conversation != null && 0 == status) {
            Message msg = conversation.createReceiveMessage(content, "", strings[15], "", receivedEvent.getCtimeMs(), receivedEvent.getEventId(), "");
            ConversationRegistry.getInstance().postMessageEvent(0, strings[14], msg);
        }
    }

    /**
     * Same steps as removeMembers, but it posts group_member_removed and logs nothing when the
     * stored write fails.
     */
    final synchronized void removeMembersAndNotify(long fromUid, long gid, long eid, List<Long> uidList,
            List<String> nameList, long ctime, String eventData) {
        Set<Long> memberSet = GroupInfoCache.getMemberUids(gid);
        if (memberSet != null) {
            memberSet.removeAll(uidList);
            ContentValues cv = new ContentValues();
            cv.put(strings[18], ExtrasCodec.encodeUids(memberSet));
            Set<Long> silenceMemberSet = GroupInfoCache.getSilenceUids(gid);
            if (silenceMemberSet != null) {
                silenceMemberSet.removeAll(uidList);
                cv.put(strings[21], ExtrasCodec.encodeUids(silenceMemberSet));
            }

            putSenderId(cv, eventData);
            boolean success = GroupInfoCache.updateGroupInfo(gid, cv);
            if (success) {
                ConversationCache.getInstance().removeGroupMembers(gid, uidList);
                if (silenceMemberSet != null) {
                    ConversationCache.getInstance().removeSilenceMembers(gid, uidList);
                }
            }
        }

        boolean activeExit = uidList.contains(CurrentUser.getUid());
        int status = GroupInfoCache.getIntValue(gid, strings[16]);

        // 主动退群或者被移除群
        if (activeExit) {
            ContentValues cv = new ContentValues();
            cv.put(strings[16], 0);
            cv.put(strings[22], 0);
            GroupInfoCache.updateGroupFlags(gid, cv);
        }

        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);
        if (conversation == null && (0 == status || activeExit)) {
            conversation = ConversationCache.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && (0 == status || activeExit)) {
            GroupEventContent event = GroupEventContent.create(gid, fromUid, EventNotificationContent.EventNotificationType.group_member_removed, uidList, nameList, null);
            if (event != null) {
                Message msg = conversation.createReceiveMessage(event, "", strings[15], "", ctime, eid, "");
                ConversationRegistry.getInstance().postMessageEvent(0, strings[14], msg);
            }
        } else {
            Logger.debug(TAG, strings[31]);
        }
    }

    /**
     * Replaces a retracted message with a prompt in its single or group conversation, posts a
     * MessageRetractEvent, and refreshes the latest-message state when needed.
     */
    static void retractMessage(EventNotification event, UserEntry fromUser, UserEntry targetUser) {

        long targetId = event.getTargetGid();
        long rid = event.getMsgId();

        ConversationImpl conv;
        // A target group id of 0 means a one-to-one chat, looked up by the target user's name and
        // app key.
        if (targetId == 0) {
            conv = ConversationCache.getInstance().getSingleConversation(targetUser.getUserName(), targetUser.getAppKey());
        } else {
            conv = ConversationCache.getInstance().getGroupConversation(targetId);
        }
        if (null == conv) {
            Logger.warn(TAG, strings[29]);
        } else {
            // The lookup uses the server message id carried by the event.
            MessageEntity message = (MessageEntity) conv.getMessage(rid);


            if (null != message) {
                String promptText;
                // Others' retractions get the sender's display name plus a suffix. The current
                // user's own retraction gets fixed text.
                if (CurrentUser.getUid() != event.getFromUid()) {
                    promptText = fromUser.resolveDisplayName(true) + strings[28];
                }else {
                    promptText = strings[26];
                }
                PromptContent promptContent = new PromptContent(promptText, PromptContent.PromptType.message_retract);
                Logger.info(TAG, strings[25] + promptContent.getPromptText());
                conv.updateMessageContent(message, promptContent);
                EventBus.getDefault().post(new MessageRetractEvent(conv, message));
                // Only when the retracted message is the conversation's latest are the registry
                // and cache told about its new content.
                if (rid == conv.getLatestMessage().getServerMessageId()) {
                    ConversationRegistry.getInstance().refreshLatestMessage(message);
                    ConversationCache.getInstance().updateLatestMessage(conv.getType(), conv.getTargetId(), conv.getTargetAppKey(), message);
                }


            } else {
                Logger.info(TAG, strings[27]);
            }
            // The id is recorded whenever the conversation exists, even if the message was not
            // found locally.
            conv.addReceivedId(rid, event.getCtime());

        }
    }

    @Override
    protected final void onEventsReceived(String action, List<EventNotification> eventList, int result, boolean more) {
    }

    @Override
    protected final void handleEvents(List<EventNotification> eventList, boolean isOffline, BasicCallback finishCallback) {
        // Events are handled one by one in list order, and finishCallback is invoked once after
        // the whole list.
        for (final EventNotification receivedEvent : eventList) {
            // A skipped event is not added to ReceivedEventCache, so it can still be handled if it
            // arrives again.
            if (!ConfigChecker.isReady(strings[11])) {
                Logger.warn(TAG, strings[2]);
                continue;
            }
            // Group events are de-duplicated per group id. All other types share the key 0.
            long targetUid = 0;
            switch (receivedEvent.getEventType()) {
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 65:
                    targetUid = receivedEvent.getGid();
                    break;
                default:
                    break;
            }
            Logger.verbose(TAG, strings[10] + receivedEvent.getEventId());
            // 已处理过的事件不再重复处理
            if (ReceivedEventCache.getInstance().contains(targetUid, receivedEvent.getEventId())) {
                Logger.debug(TAG, strings[0] + receivedEvent.getEventId());
                continue;
            }
            switch (receivedEvent.getEventType()) {
                case 1: {
                    UserInfo info = JMessageClient.getMyInfo();
                    long fromUid = receivedEvent.getFromUid();
                    // A non-zero sender leads to logout. A zero sender leads to the deleted path,
                    // which clears the session and local data instead of logging out.
                    if (0L != fromUid) {
                        Logger.debug(TAG, strings[12]);

                        EventBus.getDefault().post(new UserLogoutEvent(info));

                        EventBus.getDefault().post(
                                new LoginStateChangeEvent(info, LoginStateChangeEvent.Reason.user_logout));
                        JMessageClient.logout();
                        break;
                    }
                    Logger.debug(TAG, strings[4]);
                    EventBus.getDefault().post(new UserDeletedEvent(info));

                    EventBus.getDefault().post(
                            new LoginStateChangeEvent(info, LoginStateChangeEvent.Reason.user_deleted));
                    SessionHelper.clearSession();
                    LocalDataCleaner.clear();
                    break;
                }
                case 2: {
                    UserInfo info = JMessageClient.getMyInfo();
                    Logger.verbose(TAG, strings[5]);
                    EventBus.getDefault().post(
                            new LoginStateChangeEvent(info, LoginStateChangeEvent.Reason.user_password_change));
                    JMessageClient.logout();
                    break;
                }
                case 5:
                case 6:
                    Logger.info(TAG,
                            strings[9] + receivedEvent.getFromUid() + strings[8]
                                    + receivedEvent.getGid() + strings[7]
                                    + receivedEvent.getToUidList() + strings[1]
                                    + receivedEvent.getExtra() + strings[3]
                                    + receivedEvent.getReturnCode());
                    // The sender's name is fetched first, and ContactEventCallback finishes the
                    // work when it arrives.
                    CallbackUtil.fetchUserName(receivedEvent.getFromUid(),
                            new ContactEventCallback(receivedEvent));
                    break;
                case 7: {
                    // Types 7, 37, 38 and 39 refresh a list from the server with a null callback,
                    // doing no other work here.
                    ContactManager.getFriendList(null);

                    break;
                }

                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 65:
                    // Names for the target uids are fetched, and GroupEventCallback routes the
                    // result into the member methods above.
                    CallbackUtil.fetchUserNames(receivedEvent.getToUidList(), new GroupEventCallback(this, receivedEvent));
                    break;

                case 37:
                    JMessageClient.getNoDisturblist(null);

                    break;

                case 38:
                    JMessageClient.getBlacklist(null);
                    break;

                case 39:
                    JMessageClient.getBlockedGroupsList(null);
                    break;

                case 40:
                    JMessageClient.getUserInfo(CurrentUser.getUserName(), new UserInfoCallback(this));

                    break;


                case 55: {
                    long fromUid = receivedEvent.getFromUid();
                    long targetId;
                    List<Long> tempUids;
                    // When the current user sent the retracted message, the peer is the first
                    // target uid. Otherwise the peer is the sender.
                    if (fromUid == CurrentUser.getUid() && (tempUids = receivedEvent.getToUidList()) != null
                            && !tempUids.isEmpty()) {
                        targetId = tempUids.get(0);
                    } else {
                        targetId = fromUid;
                    }

                    UserEntry fromUser = UserCache.getUser(fromUid);
                    UserEntry toUser = UserCache.getUser(targetId);
                    // With the peer not cached, the user is fetched first and the event is handed
                    // to UserSyncCallback. This call does not retract the message itself.
                    if (null == toUser) {

                        Logger.debug(TAG, strings[6]);
                        new GetUserInfoTask(targetId, new UserSyncCallback(receivedEvent, fromUser), false, false, true).execute();
                        break;
                    }
                    retractMessage(receivedEvent, fromUser, toUser);

                    break;
                }


                default:
                    Logger.warn(TAG, strings[13] + receivedEvent.getEventType());
                    break;
            }
            // Every event that reaches the dispatch is recorded here, including those whose work
            // is still pending in a callback or task.
            ReceivedEventCache.getInstance().add(targetUid, receivedEvent.getEventId(), receivedEvent.getCtime());
        }


        // The finish callback always gets code 0 with strings[14], regardless of how individual
        // events turned out.
        ConfigChecker.invokeCallback(finishCallback, 0, strings[14]);
    }

}
