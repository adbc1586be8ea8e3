/*
 * Sync action that refetches the users whose ids parse collected, using one ImServer.fetchUsers
 * request, and reports the server's code and message to the callback.
 */
package cn.jpush.im.android.helpers.notify.action;

import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.tasks.ImServer;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.List;

/** Command 200: the users that the events name are fetched again, in one request, and stored. */
public class ContactSyncAction extends SyncAction {
    public ContactSyncAction(List<JPushProtocol.EventNotification> events) {
        super(events);
    }

    @Override
    public void execute(BasicCallback callback) {
        // With no ids, as when parse was not run or the events named none, success (0 and empty
        // text) is reported without a request.
        if (ids.isEmpty()) {
            ConfigChecker.invokeCallback(callback, 0, "");
            return;
        }
        JsonObject answer = ImServer.fetchUsers(ids);
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
