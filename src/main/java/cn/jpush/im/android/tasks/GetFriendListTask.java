/*
 * Requests the current user's friends and saves them as users. It then replaces every stored note
 * with memo data parsed from the same answer and reports the code and message to the callback.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fetches my friends with their memo names and texts; they become the stored friends. */
public class GetFriendListTask {
    private final BasicCallback callback;

    public GetFriendListTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/friends?uid=" + CurrentUser.getUid(), null);
        if (ImServer.code(answer) == 0) {
            List<Long> uids = ImServer.saveUsers(answer);
            JsonModels.ContactInfoEntity[] infos = ImServer.parse(answer.get("users"), JsonModels.ContactInfoEntity[].class);
            Map<Long, JsonModels.ContactInfoEntity> contacts = new HashMap<>();
            // Pairs by position: the i-th parsed contact goes with the i-th uid from saveUsers.
            // Both must list users in the same order, and infos must be no longer than uids.
            for (int i = 0; i < infos.length; i++) {
                contacts.put(uids.get(i), infos[i]);
            }
            // Notes are cleared before the import, so users absent from the answer lose theirs.
            UserCache.clearAllNotes();
            UserCache.getInstance().importContacts(contacts);
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
