/*
 * Requests one group by id and stores it through GroupInfoCache on success. It passes the group,
 * or null on failure, to an optional callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.impl.GroupInfo2;

import com.google.gson.JsonObject;

/** Fetches one group and stores it. */
public class GetGroupInfoTask {
    private final long gid;
    private final GetGroupInfoCallback callback;

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean isSync, boolean isRunInUIThread) {
        this.gid = gid;
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/groups?gids=" + gid, null);
        GroupInfo2 group = null;
        if (ImServer.code(answer) == 0) {
            // Takes the first group of the answer and stores its values under the requested gid.
            group = ImServer.groups(answer).get(0);
            GroupInfoCache.updateGroupInfo(gid, ImServer.groupValues(group));
        }
        // A null callback is allowed; the fetch and store still happen.
        if (callback != null) {
            callback.gotResult(ImServer.code(answer), ImServer.message(answer), group);
        }
    }
}
