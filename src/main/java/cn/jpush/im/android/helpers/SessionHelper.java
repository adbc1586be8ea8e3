package cn.jpush.im.android.helpers;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.cache.ConversationCache;
import cn.jpush.im.android.cache.UserCache;

public final class SessionHelper {
    /** Forgets the logged-in user and what is held in memory for that user. */
    public static void clearSession() {
        IMConfigs.setSession(0, null);
        UserCache.clearCache();
        ConversationCache.getInstance().clear();
    }
}
