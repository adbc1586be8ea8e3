/*
 * Checks that friend, blacklist, no-disturb and blocked-group sync events, replayed sync lists and
 * sync commands change UserCache, GroupInfoCache and IMConfigs, driving them through sync and
 * syncEvent from ServerTestBase and its server stub. Each test reads the caches after sync
 * returns. The tests expect 0 when every event applies, a positive count when one does not, and -1
 * for the two failing command cases.
 */
package cn.jpush.im.android.cache;

import cn.jpush.im.android.IMConfigs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SyncTest extends ServerTestBase {

    @Test
    public void friendSyncStoresTheFlagAndTheNotes() {
        // Uid 3 is made a contact first, so the type-6 event for it has a flag to clear; the last
        // assertion expects 0.
        UserCache.getInstance().importContacts(java.util.Collections.singletonMap(3L, null));
        // Types 5 and 7 both target uid 4; the type-7 body carries the memo name and memo text
        // that getNotename and getNoteText read back.
        assertEquals(0, sync(null, 100, syncEvent(100, 5, 1, 4L),
                syncEvent(100, 7, 2, 4L).setEventBody(text("{\"memo_name\":\"Dee\",\"memo_others\":\"met at work\"}")),
                syncEvent(100, 6, 3, 3L)));
        assertEquals(1, UserCache.getFriendFlag(4));
        assertEquals("Dee", UserCache.getNotename(4));
        assertEquals("met at work", UserCache.getNoteText(4));
        assertEquals(0, UserCache.getFriendFlag(3));
    }

    @Test
    public void blacklistNoDisturbAndBlockedGroupsAreSynced() {
        // Uid 3 starts blacklisted, so the type-2 event is seen to remove it while the type-1
        // event adds uid 4.
        UserCache.setBlacklist(3, true);
        sync(null, 101, syncEvent(101, 1, 1, 4L), syncEvent(101, 2, 2, 3L));
        assertEquals(1, UserCache.getBlacklist(4));
        assertEquals(0, UserCache.getBlacklist(3));

        UserCache.setNoDisturb(2, true);
        assertEquals(0, sync(null, 102, syncEvent(102, 1, 3, 4L), syncEvent(102, 2, 4, 2L),
                syncEvent(102, 33, 5, 300L), syncEvent(102, 34, 6, 100L)));
        assertEquals(1, UserCache.getNoDisturb(4));
        assertEquals(0, UserCache.getNoDisturb(2));
        assertEquals(1, GroupInfoCache.getIntValue(300, "nodisturb"));
        assertEquals("team", GroupInfoCache.getGroupInfo(100).getGroupName());
        // Gid 99 is expected to fail, and group 300 keeps its flag of 1, so a partly failed batch
        // leaves the earlier state in place.
        int failed = sync(null, 102, syncEvent(102, 31, 9, 99L), syncEvent(102, 34, 10, 300L));
        assertTrue(failed > 0);
        assertEquals(1, GroupInfoCache.getIntValue(300, "nodisturb"));

        assertEquals(0, sync(null, 103, syncEvent(103, 1, 7, 200L), syncEvent(103, 2, 8, 100L)));
        assertEquals(1, GroupInfoCache.getIntValue(200, "blocked"));
        assertEquals(0, GroupInfoCache.getIntValue(100, "blocked"));
    }

    @Test
    public void eventsRunInSequenceMineAreIgnoredAndTheSyncFlagIsSet() {
        // Seq 2 (remove) is listed before seq 1 (add), yet uid 4 ends unblocked, so the events run
        // by sequence; the seq-3 event from uid 1 leaves uid 3 untouched.
        sync(null, 101, syncEvent(101, 2, 2, 4L), syncEvent(101, 1, 1, 4L), syncEvent(101, 1, 3, 3L).setFromUid(1));
        assertEquals(0, UserCache.getBlacklist(4));
        assertEquals(0, UserCache.getBlacklist(3));
        sync(null, 100, syncEvent(100, 35, 4));
        assertEquals(1, IMConfigs.getSyncFlag());
        sync(null, 100, syncEvent(100, 36, 5));
        assertEquals(0, IMConfigs.getSyncFlag());
    }

    @Test
    public void aReplayFetchesThePendingListAgain() {
        // Replays pass no events, so the expected values come from what the server stub holds for
        // each key.
        assertEquals(0, sync("sync_100", 100));
        assertEquals("Bobby", UserCache.getNotename(2));
        sync("sync_101", 101);
        assertEquals(1, UserCache.getBlacklist(3));
        sync("sync_102", 102);
        assertEquals(1, UserCache.getNoDisturb(2));
        sync("sync_103", 103);
        assertEquals(1, GroupInfoCache.getIntValue(200, "blocked"));
    }

    @Test
    public void syncCommandsFetchTheUsersAndGroupsTheyName() {
        // This sets the nickname at index 3 of the server's user list, which the next assertion
        // expects to be uid 4; the fetch must read the changed value.
        server.state.users.get(3).nickname = "Dee";
        assertEquals(0, sync(null, 200, syncEvent(0, 0, 1, 4L).setCommandType(200)));
        assertEquals("Dee", UserCache.getUser(4).getNickname());
        assertEquals(0, sync("cmd_201", 201, syncEvent(0, 0, 2, 300L)));
        assertEquals("new", GroupInfoCache.getGroupInfo(300).getGroupName());

        // Gid 400 and command type 202 are both expected to give -1, and after the latter, group
        // 100 is gone from the cache.
        assertEquals(-1, sync("cmd_205", 201, syncEvent(0, 0, 3, 400L)));
        assertEquals(-1, sync(null, 201, syncEvent(0, 0, 4, 100L).setCommandType(202)));
        assertNull(GroupInfoCache.getGroupInfo(100));
    }
}
