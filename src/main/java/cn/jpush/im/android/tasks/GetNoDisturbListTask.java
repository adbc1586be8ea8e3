/*
 * Fetches the current user's no-disturb list from the server. On code 0, the returned users are
 * stored and replace the stored no-disturb user flags, and only the returned groups keep the group
 * flag. The callback then gets the server's code and message, whether the call failed or not.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.List;

/** Fetches my no-disturb users and groups; they replace the stored ones. */
public class GetNoDisturbListTask {
    /**
     * May be null; invokeCallback then drops the result.
     */
    private final BasicCallback callback;

    public GetNoDisturbListTask(boolean isSync) {
        this(null, isSync);
    }

    public GetNoDisturbListTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/nodisturb?uid=" + CurrentUser.getUid(), null);
        if (ImServer.code(answer) == 0) {
            List<Long> uids = ImServer.saveUsers(answer);
            // The flags are cleared before being set, so a user who has left the server's list
            // loses the flag.
            UserCache.clearNoDisturb();
            UserCache.setNoDisturbAll(uids, true);
            ImServer.saveFlaggedGroups(answer, "nodisturb");
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
