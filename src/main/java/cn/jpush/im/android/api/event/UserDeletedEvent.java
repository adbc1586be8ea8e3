/*
 * Immutable event carrying my user when my account was deleted.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

public class UserDeletedEvent {
    private final UserInfo myInfo;

    public UserDeletedEvent(UserInfo myInfo) {
        this.myInfo = myInfo;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
