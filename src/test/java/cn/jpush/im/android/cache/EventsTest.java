/*
 * Pushes notification events through the event handler against the ImServerStub server and checks
 * what they leave behind. It checks posted bus events, the session state, user and group flags in
 * the caches, and retracted messages. Group membership is checked both in storage and in a group
 * object already held by a conversation. Each test starts logged in as alice (uid 1). Handled
 * event ids are remembered for the whole run, so each event built here gets a new id.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.entity.GroupEventContent;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.ImServer;

import imserver.ImServerStub;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EventsTest extends ServerTestBase {

    /**
     * Collects the event type of each posted Message in posting order; the cast expects every
     * posted Message to carry group event content.
     */
    private List<EventNotificationType> postedGroupEvents() {
        List<EventNotificationType> types = new ArrayList<>();
        for (Message message : posted(Message.class)) {
            types.add(((GroupEventContent) message.getContent()).getEventNotificationType());
        }
        return types;
    }

    @Test
    public void logoutDeleteAndPasswordEventsEndTheSession() {
        // The assertions show that type 1 ends the session as a logout: the current uid becomes 0,
        // and the logout event still carries alice's info.
        push(event(1, 9));
        assertEquals("alice", posted(UserLogoutEvent.class).get(0).getMyInfo().getUserName());
        assertEquals(LoginStateChangeEvent.Reason.user_logout, posted(LoginStateChangeEvent.class).get(0).getReason());
        assertEquals(0, CurrentUser.getUid());

        // Logs in again before each further event, because the previous one left no session.
        // Collected events accumulate, so the second and third state changes are read at index 1
        // and 2.
        login();
        push(event(1, 0));
        assertEquals("alice", posted(UserDeletedEvent.class).get(0).getMyInfo().getUserName());
        assertEquals(LoginStateChangeEvent.Reason.user_deleted, posted(LoginStateChangeEvent.class).get(1).getReason());
        assertEquals(0, CurrentUser.getUid());
        // A deleted user also loses every stored user, not only the session.
        assertTrue(UserCache.getAllUsers().isEmpty());

        login();
        push(event(2, 0));
        assertEquals(LoginStateChangeEvent.Reason.user_password_change, posted(LoginStateChangeEvent.class).get(2).getReason());
        assertEquals(0, CurrentUser.getUid());
    }

    @Test
    public void contactEventsPostTheSenderAndKeepTheFriendFlag() {
        // A type 5 event from dave (uid 4) posts a contact notification with his name, app key and
        // the description bytes, and marks him a friend in the cache.
        push(event(5, 4).setExtra(2).setReturnCode(0).setDescription(text("hello")));
        ContactNotifyEvent added = posted(ContactNotifyEvent.class).get(0);
        assertEquals("dave", added.getFromUsername());
        assertEquals("testkey", added.getfromUserAppKey());
        assertEquals("hello", added.getDesc());
        assertEquals(1, UserCache.getFriendFlag(4));

        // Notes are set first, so that the type 6 event can be seen to clear the friend flag and
        // turn both notes into empty strings.
        UserCache.updateNotename(4, "D");
        UserCache.updateNoteText(4, "note");
        push(event(6, 4));
        assertEquals(6, posted(ContactNotifyEvent.class).get(1).getEventType());
        assertEquals(0, UserCache.getFriendFlag(4));
        assertEquals("", UserCache.getNotename(4));
        assertEquals("", UserCache.getNoteText(4));
    }

    @Test
    public void listEventsFetchAndStoreTheLists() {
        // Alice's nickname is changed on the server before the push, which shows that at least one
        // of these events refetches alice's own user info.
        server.state.users.get(0).nickname = "Ally";
        // The five event types, pushed in one batch, together bring in the friends with memo
        // names, the no-disturb users and groups, the blacklist and the blocked groups set up in
        // ServerTestBase.
        push(event(7, 0), event(37, 0), event(38, 0), event(39, 0), event(40, 0));
        assertEquals(1, UserCache.getFriendFlag(2));
        assertEquals("Bobby", UserCache.getNotename(2));
        assertEquals("from work", UserCache.getNoteText(2));
        assertEquals(1, UserCache.getFriendFlag(3));
        assertEquals(1, UserCache.getNoDisturb(2));
        assertEquals(1, GroupInfoCache.getIntValue(100, "nodisturb"));
        assertEquals(1, UserCache.getBlacklist(3));
        assertEquals(1, GroupInfoCache.getIntValue(200, "blocked"));
        assertEquals("Ally", UserCache.getUser(1).getNickname());
    }

    @Test
    public void groupMemberEventsUpdateTheGroupAndPostAMessage() {
        // Fetches group 100 first, so its conversation holds a GroupInfo2 object that later
        // membership changes must also reach.
        new GetGroupInfoTask(100, null, false, false).execute();
        GroupInfo2 held = (GroupInfo2) ConversationCache.getInstance().createGroupConversation(100).getTargetInfo();
        // Type 10 from bob adds dave, so the list grows from [1,2,3] to [1,2,3,4] in storage and
        // in the held object.
        push(event(10, 2).setGid(100).addToUid(4));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<>(GroupInfoCache.getMemberUids(100)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<>(held.getMemberUids()));
        push(event(11, 2).setGid(100).addToUid(3).setDescription(text("2")));
        assertEquals(2, GroupInfoCache.getIntValue(100, "owner_uid"));
        // After type 9 for dave the list is [1,2], not [1,2,3], so the type 11 event before it
        // removed carol (uid 3).
        push(event(9, 4).setGid(100).addToUid(4));
        assertEquals(Arrays.asList(1L, 2L), new ArrayList<>(GroupInfoCache.getMemberUids(100)));
        assertEquals(Arrays.asList(1L, 2L), new ArrayList<>(held.getMemberUids()));

        // Type 65 with extra 1 silences uid 2, and with extra 2 lifts it; the held object follows
        // both changes.
        push(event(65, 1).setGid(100).addToUid(2).setExtra(1));
        assertEquals(Arrays.asList(2L), new ArrayList<>(GroupInfoCache.getSilenceUids(100)));
        assertEquals(Arrays.asList(2L), new ArrayList<>(held.getSilenceUids()));
        push(event(65, 1).setGid(100).addToUid(2).setExtra(2));
        assertTrue(GroupInfoCache.getSilenceUids(100).isEmpty());

        // The group is renamed on the server before type 12, which shows that this event refetches
        // the group.
        server.state.groups.get(0).name = "renamed";
        push(event(12, 2).setGid(100));
        assertEquals("renamed", GroupInfoCache.getGroupInfo(100).getGroupName());
        // One group event message is posted per pushed event, in push order: types 10, 11, 9, 65,
        // 65 and 12.
        assertEquals(Arrays.asList(EventNotificationType.group_member_added, EventNotificationType.group_member_removed,
                EventNotificationType.group_member_exit, EventNotificationType.group_member_keep_silence,
                EventNotificationType.group_member_keep_silence_cancel, EventNotificationType.group_info_updated),
                postedGroupEvents());
    }

    @Test
    public void whenIAmAddedTheGroupIsFetched() {
        // Group 300 is stored with a stale member list [2,3] and no other fields, then a held
        // object is taken from its conversation.
        ContentValues stale = new ContentValues();
        stale.put("members", "[2,3]");
        GroupInfoCache.updateGroupInfo(300, stale);
        GroupInfo2 held = (GroupInfo2) ConversationCache.getInstance().createGroupConversation(300).getTargetInfo();
        // Adding alice herself (uid 1) refetches the whole group, so storage and the held object
        // both get the server's [1,2,4] rather than the stale list plus 1.
        push(event(10, 2).setGid(300).addToUid(1));
        assertEquals(Arrays.asList(1L, 2L, 4L), new ArrayList<>(GroupInfoCache.getMemberUids(300)));
        assertEquals(Arrays.asList(1L, 2L, 4L), new ArrayList<>(held.getMemberUids()));
        assertEquals(Arrays.asList(EventNotificationType.group_member_added), postedGroupEvents());
    }

    @Test
    public void aBlockedGroupGetsNoMessageUnlessIAmConcerned() {
        // Loads the blocked group list so that group 200 is flagged blocked before the events.
        JMessageClient.getBlockedGroupsList(null);
        // Carol joining a blocked group still updates its members, appended as [1,4,3], but posts
        // no message and creates no conversation.
        push(event(10, 4).setGid(200).addToUid(3));
        assertEquals(Arrays.asList(1L, 4L, 3L), new ArrayList<>(GroupInfoCache.getMemberUids(200)));
        assertTrue(postedGroupEvents().isEmpty());
        assertNull(ConversationCache.getInstance().getGroupConversation(200));

        // Alice leaving the blocked group (type 9 for uid 1) does post an exit message and clears
        // the blocked flag.
        push(event(9, 1).setGid(200).addToUid(1));
        assertEquals(Arrays.asList(EventNotificationType.group_member_exit), postedGroupEvents());
        assertEquals(0, GroupInfoCache.getIntValue(200, "blocked"));
    }

    @Test
    public void aRetractedMessageBecomesAPrompt() {
        // Two received messages, server id 700 from bob at time 10 and 701 from alice at time 20,
        // let the test retract an older message and then the latest one.
        new GetGroupInfoTask(100, null, false, false).execute();
        ConversationImpl conv = ConversationCache.getInstance().createGroupConversation(100);
        conv.createReceiveMessage(new TextContent("oops"), "bob", "user", "testkey", 10, 700, "");
        conv.createReceiveMessage(new TextContent("mine"), "alice", "user", "testkey", 20, 701, "");

        // Retracting 700 turns it into a prompt with bob's nickname and posts a retract event; the
        // latest text stays "mine", because 701 is newer.
        push(event(55, 2).setTargetGid(100).setMsgId(700));
        assertEquals("nick bob retracted a message", ((PromptContent) conv.getMessage(700).getContent()).getPromptText());
        assertEquals(700, posted(MessageRetractEvent.class).get(0).getRetractedMessage().getServerMessageId());
        assertEquals("mine", ConversationDb.findConversation(ConversationType.group, "100", null).getLatestText());

        // Retracting the latest message, 701, gives a prompt worded for the current user, which
        // also becomes the conversation's latest text.
        push(event(55, 1).setTargetGid(100).setMsgId(701).addToUid(2));
        assertEquals("You retracted a message", ((PromptContent) conv.getLatestMessage().getContent()).getPromptText());
        assertEquals("You retracted a message", ConversationDb.findConversation(ConversationType.group, "100", null).getLatestText());
    }

    @Test
    public void loginIsRefusedWithAWrongPasswordOrWithoutAServer() {
        // Logs out first so login starts from no session; the callback keeps the last code it
        // received.
        JMessageClient.logout();
        int[] code = {-1};
        cn.jpush.im.api.BasicCallback callback = new cn.jpush.im.api.BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code[0] = responseCode;
            }
        };
        JMessageClient.login("alice", "wrong", callback);
        assertEquals(ImServerStub.WRONG_PASSWORD, code[0]);
        // With the server address property cleared the request fails, so the code is ImServer's
        // NETWORK_ERROR and no user is logged in.
        System.clearProperty(ImServer.SETTING);
        JMessageClient.login("alice", "pw", callback);
        assertEquals(ImServer.NETWORK_ERROR, code[0]);
        assertEquals(0, CurrentUser.getUid());
    }

    @Test
    public void handledUnknownAndEarlyEventsAreSkipped() {
        // The same builder pushed twice builds the same event id, so the second copy is skipped as
        // handled; the unknown type 99 posts nothing.
        EventNotification.Builder once = event(5, 2);
        push(once, once, event(99, 2));
        assertEquals(1, posted(ContactNotifyEvent.class).size());
        // After logout a new event is skipped too, so the count stays at 1.
        JMessageClient.logout();
        push(event(5, 2));
        assertEquals(1, posted(ContactNotifyEvent.class).size());
    }
}
