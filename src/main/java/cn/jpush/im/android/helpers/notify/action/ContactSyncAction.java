package cn.jpush.im.android.helpers.notify.action;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** Command 200: the users that the events name are fetched again and stored. */
public class ContactSyncAction extends SyncAction {
    public ContactSyncAction(List<JPushProtocol.EventNotification> events) {
        super(events);
    }

    @Override
    public void execute(BasicCallback callback) {
        final int[] status = {0};
        final String[] message = {""};
        for (long uid : ids) {
            new GetUserInfoTask(uid, new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                    if (responseCode != 0) {
                        status[0] = responseCode;
                        message[0] = responseMessage;
                    }
                }
            }, false, false, true).execute();
        }
        ConfigChecker.invokeCallback(callback, status[0], message[0]);
    }
}
