package cn.jpush.im.android.helpers.notify;

import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/**
 * The handlers of the events that the push channel hands in, and the channel's entry: notification events go to
 * NotificationHandler, sync events to FriendSyncHelper or SyncCommandHelper.
 */
public abstract class BaseEventHandler {
    public static final int INVALID_EVENT_TYPE = 871310;

    protected void parseArgs(String from, List<JPushProtocol.EventNotification> evtList, int evtType, boolean parseFromCache) {
    }

    protected void executeSync(List<JPushProtocol.EventNotification> events, boolean isFromCache, BasicCallback callback) {
    }

    protected void onEventsReceived(String action, List<EventNotification> eventList, int result, boolean more) {
    }

    protected void handleEvents(List<EventNotification> eventList, boolean isOffline, BasicCallback finishCallback) {
    }

    /** Notification events pushed by the server. */
    public static void onEvents(List<EventNotification> events, BasicCallback callback) {
        new NotificationHandler().handleEvents(events, false, callback);
    }

    /**
     * Sync events of the given type: live ones with from null, or a replay from cache, with from naming the
     * pending operation as "name_operation" (e.g. "sync_101").
     */
    public static void onEvents(String from, int evtType, List<JPushProtocol.EventNotification> events, BasicCallback callback) {
        BaseEventHandler handler;
        if (FriendSyncHelper.isSyncType(evtType)) {
            handler = new FriendSyncHelper();
        } else if (SyncCommandHelper.isValidCommandType(evtType)) {
            handler = new SyncCommandHelper();
        } else {
            Logger.warn("BaseEventHandler", "no handler for sync event type " + evtType);
            ConfigChecker.invokeCallback(callback, INVALID_EVENT_TYPE, "invalid event type " + evtType);
            return;
        }
        handler.parseArgs(from, events, evtType, from != null);
        handler.executeSync(events, from != null, callback);
    }
}
