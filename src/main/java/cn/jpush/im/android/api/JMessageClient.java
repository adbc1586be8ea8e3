/*
 * These are the entry points the app calls. init keeps the application context and opens the
 * database, and login sends the credentials to the server and stores the session. The getters
 * either start tasks or read the caches. init has to run first, because login and every cache read
 * go through DbAccess, whose instance init creates. logout hands the clearing of the session to
 * SessionHelper.
 */
package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.AppGlobals;
import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.cache.DbAccess;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.ImServer;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class JMessageClient {
    public static void init(Context context) {
        // Keeping the application context rather than the one passed in avoids holding an Activity
        // for the life of the library.
        AppGlobals.context = context.getApplicationContext();
        // Creates the helper and opens the writable database at once, so the tables exist before
        // login saves anything.
        DbAccess.open(AppGlobals.context);
    }

    /** Logs in at the server; the session and my own user are stored. */
    public static void login(String username, String password, BasicCallback callback) {
        // When ConfigChecker returns false, login stops here without calling the server.
        if (!ConfigChecker.checkInitAndNotify("login", callback)) {
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        JsonObject answer = ImServer.call("/login", body);
        // Code 0 marks success; only then is the first user in the answer taken as me, its uid and
        // name made the session, and the user saved so getMyInfo can find it.
        if (ImServer.code(answer) == 0) {
            UserEntry me = ImServer.users(answer).get(0);
            IMConfigs.setSession(me.getUserID(), me.getUserName());
            UserCache.saveUser(me);
        }
        // The callback runs after the session is stored, on success and failure alike, with the
        // server's code and message.
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }

    public static void logout() {
        SessionHelper.clearSession();
    }

    public static UserInfo getMyInfo() {
        // Looks up my user by the session uid, which is 0 before any login.
        return UserCache.getUser(CurrentUser.getUid());
    }

    public static void getUserInfo(String username, GetUserInfoCallback callback) {
        new GetUserInfoTask(username, callback).execute();
    }

    public static void getBlacklist(BasicCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    public static void getNoDisturblist(BasicCallback callback) {
        new GetNoDisturbListTask(callback, false).execute();
    }

    public static void getBlockedGroupsList(BasicCallback callback) {
        new GetBlockedGroupsTask(callback, false).execute();
    }
}
