/*
 * An immutable holder whose getMyInfo returns the UserInfo passed to its constructor, never
 * changed afterwards.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

public class UserLogoutEvent {
    private final UserInfo myInfo;

    public UserLogoutEvent(UserInfo myInfo) {
        this.myInfo = myInfo;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
