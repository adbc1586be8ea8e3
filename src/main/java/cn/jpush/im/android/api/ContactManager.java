package cn.jpush.im.android.api;

import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.api.BasicCallback;

public final class ContactManager {
    /** Fetches my friends from the server and stores them. */
    public static void getFriendList(BasicCallback callback) {
        new GetFriendListTask(callback, false).execute();
    }
}
