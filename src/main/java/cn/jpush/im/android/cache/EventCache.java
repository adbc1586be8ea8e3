/*
 * Keeps the sync events received under each key in memory, appending every batch so that nothing
 * recorded is dropped; no method here returns them.
 */
package cn.jpush.im.android.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The sync events handled under each key, kept for a later replay. */
public final class EventCache {
    private static final EventCache instance = new EventCache();
    private final Map<Long, List<Object>> events = new ConcurrentHashMap<>();

    public static EventCache getInstance() {
        return instance;
    }

    public void recordEvents(long key, List<?> received) {
        if (received != null) {
            // Null batches are ignored; computeIfAbsent creates the list on the first batch for a
            // key, and later batches append to it, repeats included.
            events.computeIfAbsent(key, k -> new ArrayList<>()).addAll(received);
        }
    }
}
