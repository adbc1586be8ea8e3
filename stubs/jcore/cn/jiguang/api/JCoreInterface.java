/*
 * Stand-in for the maker's push library (JCore), which can't be had: it only holds the app key and the push uid
 * that the host's push channel sets, and hands them out.
 */
package cn.jiguang.api;

public final class JCoreInterface {
    private static String appKey;
    private static long uid;

    /** The host's part: the app key and the uid that the push channel registered. */
    public static void setUp(String appKey, long uid) {
        JCoreInterface.appKey = appKey;
        JCoreInterface.uid = uid;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static long getUid() {
        return uid;
    }
}
