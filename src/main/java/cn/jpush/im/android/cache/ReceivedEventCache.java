/*
 * Remembers handled events in memory by target and event id so that a repeated event can be
 * recognized; the time stored with each event is kept, but no method here reads it.
 */
package cn.jpush.im.android.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The events already handled, per target (group id, or 0), with their times. */
public final class ReceivedEventCache {
    private static final ReceivedEventCache instance = new ReceivedEventCache();
    private final Map<String, Long> received = new ConcurrentHashMap<>();

    public static ReceivedEventCache getInstance() {
        return instance;
    }

    public boolean contains(long target, long eventId) {
        // The key joins target and id with a colon, so group 100 with event 7 gives "100:7" and
        // target 0 with event 7 gives "0:7", keeping the same id under different targets distinct.
        return received.containsKey(target + ":" + eventId);
    }

    public void add(long target, long eventId, long ctime) {
        received.put(target + ":" + eventId, ctime);
    }
}
