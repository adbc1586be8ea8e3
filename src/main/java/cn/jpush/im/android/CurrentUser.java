/*
 * Reads the logged-in user's uid and name from the session kept in IMConfigs.
 */
package cn.jpush.im.android;

public final class CurrentUser {
    public static long getUid() {
        return IMConfigs.getUserID();
    }

    public static String getUserName() {
        return IMConfigs.getUserName();
    }
}
