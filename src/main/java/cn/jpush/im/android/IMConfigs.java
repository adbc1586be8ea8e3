package cn.jpush.im.android;

/** The session of the logged-in user: the one place that keeps its uid and user name. */
public final class IMConfigs {
    private static long userID;
    private static String userName;
    private static int syncFlag;

    public static long getUserID() {
        return userID;
    }

    public static String getUserName() {
        return userName;
    }

    public static int getSyncFlag() {
        return syncFlag;
    }

    public static void setSession(long uid, String name) {
        userID = uid;
        userName = name;
    }

    public static void setSyncFlag(int flag) {
        syncFlag = flag;
    }
}
