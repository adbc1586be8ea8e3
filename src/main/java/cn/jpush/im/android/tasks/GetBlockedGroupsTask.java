/*
 * Requests the groups the current user blocked and reports the code and message to the callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Fetches the groups I blocked; they replace the stored ones. */
public class GetBlockedGroupsTask {
    private final BasicCallback callback;

    public GetBlockedGroupsTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/blockedgroups?uid=" + CurrentUser.getUid(), null);
        // On success the answer goes to ImServer.saveFlaggedGroups under the flag name "blocked";
        // on failure nothing stored changes.
        if (ImServer.code(answer) == 0) {
            ImServer.saveFlaggedGroups(answer, "blocked");
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
