/*
 * Resolves user names for uids and reports the result synchronously through a callback. Stored
 * users come from UserCache, and any uids not stored are fetched from the server in one request
 * that also stores them. It also reads a stored user's app key and logs user changes.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.tasks.ImServer;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CallbackUtil {
    public abstract static class UserNamesCallback {
        public abstract void gotResult(int responseCode, String responseMessage, List<String> userNames);
    }

    public static void fetchUserName(long uid, UserNamesCallback callback) {
        fetchUserNames(Collections.singletonList(uid), callback);
    }

    /** The user names of the uids, in their order: stored users first, the others fetched from the server. */
    public static void fetchUserNames(List<Long> uids, UserNamesCallback callback) {
        // Collects each uid with no stored user; a uid listed twice is added twice and sent twice
        // in the request.
        List<Long> missing = new ArrayList<>();
        for (long uid : uids) {
            if (UserCache.getUser(uid) == null) {
                missing.add(uid);
            }
        }
        // The server is called only when some uid is missing; if every uid is stored, no request
        // is made.
        if (!missing.isEmpty()) {
            JsonObject answer = ImServer.fetchUsers(missing);
            if (ImServer.code(answer) != 0) {
                // On failure the callback gets the server's code and message with a null list, and
                // the cache is not read.
                callback.gotResult(ImServer.code(answer), ImServer.message(answer), null);
                return;
            }
        }
        List<String> names = new ArrayList<>();
        // Every uid is read again from the cache, which fetchUsers has just filled, so names
        // follow the input order. For example, uids [3, 9] with only 3 stored fetch 9 and then
        // give both names in that order.
        for (long uid : uids) {
            names.add(UserCache.getUser(uid).getUserName());
        }
        callback.gotResult(0, "", names);
    }

    public static String getAppKey(long uid) {
        UserEntry user = UserCache.getUser(uid);
        // Null when the user is not stored; nothing is fetched here.
        return user == null ? null : user.getAppKey();
    }

    public static void notifyUserChanged(String username, String appKey, long uid) {
        Logger.debug("CallbackUtil", "user changed: " + uid + " " + username + " " + appKey);
    }
}
