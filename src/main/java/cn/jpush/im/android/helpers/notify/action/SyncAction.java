package cn.jpush.im.android.helpers.notify.action;

import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A sync command: parse takes the ids that its events name, execute brings them up to date from the server. */
public abstract class SyncAction {
    protected final List<JPushProtocol.EventNotification> events;
    protected final Set<Long> ids = new LinkedHashSet<>();

    protected SyncAction(List<JPushProtocol.EventNotification> events) {
        this.events = events;
    }

    public void parse() {
        if (events != null) {
            for (JPushProtocol.EventNotification event : events) {
                ids.addAll(event.getUidList());
            }
        }
    }

    public abstract void execute(BasicCallback callback);
}
