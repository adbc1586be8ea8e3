package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.tasks.GetUserInfoTask;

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
    public static void fetchUserNames(List<Long> uids, final UserNamesCallback callback) {
        final List<String> names = new ArrayList<>();
        final int[] failure = {0};
        final String[] message = {""};
        for (long uid : uids) {
            UserEntry user = UserCache.getUser(uid);
            if (user != null) {
                names.add(user.getUserName());
                continue;
            }
            new GetUserInfoTask(uid, new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                    if (responseCode == 0) {
                        names.add(info.getUserName());
                    } else {
                        failure[0] = responseCode;
                        message[0] = responseMessage;
                    }
                }
            }, false, false, true).execute();
        }
        callback.gotResult(failure[0], message[0], failure[0] == 0 ? names : null);
    }

    public static String getAppKey(long uid) {
        UserEntry user = UserCache.getUser(uid);
        return user == null ? null : user.getAppKey();
    }

    public static void notifyUserChanged(String username, String appKey, long uid) {
        Logger.debug("CallbackUtil", "user changed: " + uid + " " + username + " " + appKey);
    }
}
