/*
 * Runs after a user fetch for a retraction event. On success it passes the event, the sender and
 * the fetched user to NotificationHandler.retractMessage; on any nonzero code it only logs.
 */
package cn.jpush.im.android.helpers.notify;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.utils.Logger;

/** Retracts the message once the other user of the conversation is fetched; that user may be the sender too. */
final class UserSyncCallback extends GetUserInfoCallback {
    final EventNotification event;
    final UserEntry fromUser;

    UserSyncCallback(EventNotification event, UserEntry fromUser) {
        this.event = event;
        this.fromUser = fromUser;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        if (responseCode != 0) {
            Logger.warn(NotificationHandler.TAG, "retract: user not fetched, " + responseCode + " " + responseMessage);
            return;
        }
        // When fromUser is null, the fetched user is passed as both the sender and the other
        // party.
        NotificationHandler.retractMessage(event, fromUser != null ? fromUser : (UserEntry) info, (UserEntry) info);
    }
}
