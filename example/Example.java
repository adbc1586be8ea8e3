/*
 * Runs the library end to end in a Robolectric test. It starts a local IM server from a JSON state
 * file, initializes the library and logs in as alice, then feeds four batches of events through
 * BaseEventHandler.onEvents. Finally it prints the stored users, the group 100 conversation and
 * its members. The order of steps matters: the server address is set before init, init opens the
 * database before login, and this object subscribes before any event is posted so that onEvent
 * sees them.
 */
import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.cache.ConversationCache;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.notify.BaseEventHandler;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.ByteString;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imserver.ImServerStub;

import java.util.Collections;

/**
 * The library's example, run under Robolectric: it does the host's part (the IM server stand-in, the push channel)
 * and prints what the app receives on EventBus and what the library then holds. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Subscribed to Object, so every posted event reaches it; anything other than a
     * ContactNotifyEvent or a Message is ignored.
     */
    @Subscribe
    public void onEvent(Object event) {
        if (event instanceof ContactNotifyEvent) {
            ContactNotifyEvent contact = (ContactNotifyEvent) event;
            System.out.println("app got ContactNotifyEvent " + contact.getEventType() + " from " + contact.getFromUsername()
                    + ": " + contact.getDesc());
        } else if (event instanceof Message) {
            Message message = (Message) event;
            System.out.println("app got a message: " + ((EventNotificationContent) message.getContent()).getEventNotificationType());
        }
    }

    @Test
    public void run() throws Exception {
        ImServerStub server = ImServerStub.fromFile("example/server-state.json");
        // The address returned by start goes into the im.server.url system property before init
        // and login run.
        System.setProperty("im.server.url", server.start());
        JCoreInterface.setUp("examplekey", 1);
        JMessageClient.init(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        JMessageClient.login("alice", "secret", new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // Login stores the session and saves my user before it calls back, so getMyInfo
                // finds that user by the new uid here.
                System.out.println("login: " + responseCode + " " + JMessageClient.getMyInfo().getNickname());
            }
        });

        // The push channel's part: a contact event, sync events (a friend added, group 100 to sync), a group member event.
        BaseEventHandler.onEvents(Collections.singletonList(EventNotification.newBuilder().setEventType(5).setEventId(1)
                .setFromUid(4).setDescription(ByteString.copyFromUtf8("hello, I'm Dave")).build()), null);
        // The second argument equals the operation set in the event being sent.
        BaseEventHandler.onEvents(null, 100, Collections.singletonList(JPushProtocol.EventNotification.newBuilder()
                .setOperation(100).setEventType(5).setSequence(1).setFromUid(4).addUid(4).build()), null);
        // The second argument equals the command type set in the event being sent.
        BaseEventHandler.onEvents(null, 201, Collections.singletonList(JPushProtocol.EventNotification.newBuilder()
                .setCommandType(201).addUid(100).build()), null);
        BaseEventHandler.onEvents(Collections.singletonList(EventNotification.newBuilder().setEventType(10).setEventId(2)
                .setFromUid(2).setGid(100).addToUid(4).build()), null);

        for (UserInfo user : UserCache.getAllUsers()) {
            // The cast relies on the user cache holding UserEntry objects, which carry the friend
            // flag.
            System.out.println("user " + user.getUserName() + ", friend: " + ((UserEntry) user).isFriend());
        }
        // Reads the held map first and falls back to the stored conversation; it returns null if
        // neither has group 100.
        Conversation group = ConversationCache.getInstance().getGroupConversation(100);
        // getMemberUids reads the groups row again, so this prints the stored members, not the
        // held copy that ConversationCache edits.
        System.out.println("group conversation '" + group.getTitle() + "', members " + GroupInfoCache.getMemberUids(100)
                + ", latest message: " + group.getLatestMessage().getContentType());
        // Logout clears the session while the server still runs; the server is stopped last.
        JMessageClient.logout();
        server.stop();
    }
}
