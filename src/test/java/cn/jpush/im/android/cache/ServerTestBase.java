/*
 * Base class for Robolectric tests that run the library against ImServerStub. Before each test it
 * builds the server's state, points ImServer at the stub through the system property, initializes
 * the client, logs in as alice and subscribes itself to the event bus. From then on it collects
 * the events that are posted. After each test it unsubscribes, logs out and stops the server. Its
 * helpers build notification and sync events, hand them to the event handler and filter the
 * collected events by type.
 */
package cn.jpush.im.android.cache;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.notify.BaseEventHandler;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.tasks.ImServer;

import com.google.protobuf.ByteString;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imserver.ImServerStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Starts the server stand-in with alice (1, me), bob (2), carol (3), dave (4) and groups 100, 200, 300; logs in as alice. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Static, so event ids keep growing across all tests in the run; restarting at 1 would make
     * later events look already handled.
     */
    private static long nextEventId = 1;
    protected ImServerStub server;
    /**
     * Filled by onEvent in posting order; each test instance gets its own list.
     */
    protected final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @Before
    public void startServerAndLogin() throws Exception {
        ImServerStub.State state = new ImServerStub.State();
        state.appkey = "testkey";
        String[] names = {"alice", "bob", "carol", "dave"};
        // Uids follow the name order, 1 to 4. Each user has password "pw" and nickname "nick
        // <name>", which the tests compare against.
        for (int i = 0; i < names.length; i++) {
            ImServerStub.User user = new ImServerStub.User();
            user.uid = i + 1;
            user.username = names[i];
            user.password = "pw";
            user.nickname = "nick " + names[i];
            state.users.add(user);
        }
        // Alice's friends are bob, with a memo name and memo text, and carol, with neither.
        state.friends.put(1L, Arrays.asList(friend(2, "Bobby", "from work"), friend(3, null, null)));
        state.blacklist.put(1L, Arrays.asList(3L));
        state.nodisturbUsers.put(1L, Arrays.asList(2L));
        state.nodisturbGroups.put(1L, Arrays.asList(100L));
        state.blockedGroups.put(1L, Arrays.asList(200L));
        state.groups.add(group(100, "team", 1L, 2L, 3L));
        state.groups.add(group(200, "spam", 1L, 4L));
        state.groups.add(group(300, "new", 1L, 2L, 4L));
        server = new ImServerStub(state);
        // The string that start returns becomes the base that ImServer puts in front of every
        // request path.
        System.setProperty(ImServer.SETTING, server.start());
        JCoreInterface.setUp("testkey", 1);
        JMessageClient.init(RuntimeEnvironment.getApplication());
        login();
        // Registered after login, so events posted during this first login are not collected.
        EventBus.getDefault().register(this);
    }

    protected static void login() {
        // A one-element array lets the anonymous callback store the code. If the callback is never
        // called, -1 stays, so the assert fails unless login reports 0 before returning.
        int[] code = {-1};
        JMessageClient.login("alice", "pw", new cn.jpush.im.api.BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code[0] = responseCode;
            }
        });
        assertEquals(0, code[0]);
    }

    @After
    public void stop() {
        // Unregisters before logging out, so events from the tear-down logout are not collected.
        EventBus.getDefault().unregister(this);
        JMessageClient.logout();
        server.stop();
    }

    private static ImServerStub.Friend friend(long uid, String memoName, String memoOthers) {
        ImServerStub.Friend friend = new ImServerStub.Friend();
        friend.uid = uid;
        friend.memo_name = memoName;
        friend.memo_others = memoOthers;
        return friend;
    }

    private static ImServerStub.Group group(long gid, String name, Long... members) {
        ImServerStub.Group group = new ImServerStub.Group();
        group.gid = gid;
        group.name = name;
        group.members.addAll(Arrays.asList(members));
        return group;
    }

    /** A notification event with an id not used before: handled ids are kept for the whole run. */
    protected static EventNotification.Builder event(int type, long fromUid) {
        // ctime and ctimeMs are derived from the id, so id 5 gives 1005 and 1000005, and each
        // event gets a distinct time.
        long eventId = nextEventId++;
        return EventNotification.newBuilder().setEventType(type).setEventId(eventId).setFromUid(fromUid)
                .setCtime(1000 + eventId).setCtimeMs(1000000 + eventId);
    }

    protected static void push(EventNotification.Builder... events) {
        List<EventNotification> list = new ArrayList<>();
        for (EventNotification.Builder event : events) {
            list.add(event.build());
        }
        // All events go to the handler as one list with a null callback.
        BaseEventHandler.onEvents(list, null);
    }

    protected static JPushProtocol.EventNotification.Builder syncEvent(int operation, int type, long sequence, Long... uids) {
        // Each sync event uses its sequence as its event id and comes from uid 2.
        return JPushProtocol.EventNotification.newBuilder().setOperation(operation).setEventType(type)
                .setSequence(sequence).setEventId(sequence).setFromUid(2).addAllUid(Arrays.asList(uids));
    }

    /** Hands sync events in; returns the code that the callback got, -1 when it got none, -2 when it got more than one. */
    protected static int sync(String from, int type, JPushProtocol.EventNotification.Builder... events) {
        List<JPushProtocol.EventNotification> list = new ArrayList<>();
        for (JPushProtocol.EventNotification.Builder event : events) {
            list.add(event.build());
        }
        // -1 stays when the callback is never called.
        int[] code = {-1};
        BaseEventHandler.onEvents(from, type, list, new cn.jpush.im.api.BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // The first call stores its code; any later call sets -2, so a repeated callback
                // shows up in the returned code.
                code[0] = code[0] == -1 ? responseCode : -2;
            }
        });
        return code[0];
    }

    protected static ByteString text(String text) {
        return ByteString.copyFromUtf8(text);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> posted(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                list.add((T) event);
            }
        }
        return list;
    }
}
