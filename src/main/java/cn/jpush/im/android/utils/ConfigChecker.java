/*
 * Gates calls on setup. checkInit needs an application context and logs a warning without one.
 * isReady also needs a logged-in user, meaning a nonzero uid. checkInitAndNotify reports
 * NOT_INITIALIZED to the callback. invokeCallback delivers a code and message, allowing a null
 * callback.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.AppGlobals;
import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.api.BasicCallback;

public final class ConfigChecker {
    private static final String TAG = "ConfigChecker";
    public static final int NOT_INITIALIZED = 871308;
    public static final int NOT_LOGGED_IN = 871300;

    public static boolean checkInit(String method) {
        if (AppGlobals.context == null) {
            Logger.warn(TAG, method + " called before JMessageClient.init");
            return false;
        }
        return true;
    }

    public static boolean checkInitAndNotify(String method, BasicCallback callback) {
        if (!checkInit(method)) {
            invokeCallback(callback, NOT_INITIALIZED, "JMessageClient is not initialized");
            return false;
        }
        return true;
    }

    public static boolean isEnabled(String method) {
        return checkInit(method);
    }

    public static boolean isReady(String method) {
        if (!checkInit(method)) {
            return false;
        }
        // A uid of 0 means nobody is logged in; the tests see 0 after logout or after the session
        // ends.
        if (CurrentUser.getUid() == 0) {
            Logger.warn(TAG, method + " called before login");
            return false;
        }
        return true;
    }

    public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.gotResult(responseCode, responseMessage);
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
