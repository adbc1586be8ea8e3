/*
 * Requests every group keyed in the caller's map with one comma-joined gids query. On success each
 * returned group is stored through GroupInfoCache and written back into the same map, which is
 * then handed to the callback whatever the code.
 */
package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.impl.GroupInfo2;

import com.google.gson.JsonObject;

import java.util.Map;

/** Fetches the groups of the map in one batch, stores them and puts each into the map. */
public class GetGroupInfoListTask {
    public abstract static class GetGroupInfoInBatchCallback {
        public abstract void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result);
    }

    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;
    private final GetGroupInfoInBatchCallback callback;

    public GetGroupInfoListTask(long uid, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups,
            GetGroupInfoInBatchCallback callback, boolean isSync) {
        this.groups = groups;
        this.callback = callback;
    }

    public void execute() {
        // For example, keys 12 and 34 give "/groups?gids=12,34"; the order follows the map's
        // iteration.
        JsonObject answer = ImServer.call("/groups?gids=" + TextUtils.join(",", groups.keySet()), null);
        if (ImServer.code(answer) == 0) {
            for (GroupInfo2 group : ImServer.groups(answer)) {
                GroupInfoCache.updateGroupInfo(group.getGroupID(), ImServer.groupValues(group));
                // Overwrites the entry in place, so ids the server did not return keep their
                // previous entity.
                groups.put(group.getGroupID(), new GetGroupInfoListTaskMng.GroupEntity(group.getGroupID(), group));
            }
        }
        callback.gotResult(ImServer.code(answer), ImServer.message(answer), groups);
    }
}
