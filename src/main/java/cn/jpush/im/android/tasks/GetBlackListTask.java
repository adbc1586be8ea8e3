/*
 * Requests the current user's blacklist in execute and always reports the server's code and
 * message to the callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.List;

/** Fetches my blacklist; it replaces the stored one. */
public class GetBlackListTask {
    private final BasicCallback callback;

    public GetBlackListTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/blacklist?uid=" + CurrentUser.getUid(), null);
        // Only on code 0 are the users saved and the stored blacklist cleared, then set to exactly
        // these uids, so a failed request leaves the old list intact.
        if (ImServer.code(answer) == 0) {
            List<Long> uids = ImServer.saveUsers(answer);
            UserCache.clearBlacklist();
            UserCache.setBlacklistAll(uids, true);
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
