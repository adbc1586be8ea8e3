/*
 * Callback for a group lookup that receives a response code, a message and the group; the
 * constructor records a UI-thread flag that subclasses can read.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

public abstract class GetGroupInfoCallback {
    protected final boolean isRunInUIThread;

    public GetGroupInfoCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
