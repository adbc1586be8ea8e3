/*
 * Fetches one user from the server by uid or by URL-encoded user name and stores the first user of
 * the answer. It stores it with the same save call that ImServer.saveUsers makes, then hands it to
 * the callback. On a nonzero code the callback gets the server's code and message with a null
 * user, and nothing is stored.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.impl.UserEntry;

import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.Collections;

/** Fetches one user from the server, by uid or user name, and stores it; its stored flags and notes stay. */
public class GetUserInfoTask {
    private final String path;
    private final GetUserInfoCallback callback;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean isSync, boolean isRunInUIThread, boolean saveToDb) {
        this(callback, "/users?uids=" + uid);
    }

    public GetUserInfoTask(String username, GetUserInfoCallback callback) {
        this(callback, "/users?username=" + Uri.encode(username));
    }

    private GetUserInfoTask(GetUserInfoCallback callback, String path) {
        this.path = path;
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call(path, null);
        if (ImServer.code(answer) != 0) {
            callback.gotResult(ImServer.code(answer), ImServer.message(answer), null);
            return;
        }
        // Only the first entry of the returned list is used, since each path asks for one user.
        UserEntry user = ImServer.users(answer).get(0);
        UserCache.saveUsers(Collections.singletonList(user), true, false, false, false);
        callback.gotResult(0, "", user);
    }
}
