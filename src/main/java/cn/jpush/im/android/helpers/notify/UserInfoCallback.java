package cn.jpush.im.android.helpers.notify;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.utils.Logger;

/** Answer to the fetch of my own info that an event of type 40 asks for; the task has stored it. */
final class UserInfoCallback extends GetUserInfoCallback {
    UserInfoCallback(NotificationHandler handler) {
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        Logger.info(NotificationHandler.TAG, "my info updated: " + responseCode + " " + responseMessage);
    }
}
