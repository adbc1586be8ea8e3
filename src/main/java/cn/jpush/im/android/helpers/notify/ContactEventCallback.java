/*
 * Reacts to the result of a user-name lookup for a contact event by updating the sender's friend
 * state in UserCache and posting a ContactNotifyEvent on the default EventBus. NotificationHandler
 * creates one per event of type 5 or 6 and hands it to CallbackUtil.fetchUserName, so gotResult
 * runs once that lookup completes. The EventNotification given at construction is only read, never
 * changed.
 */
package cn.jpush.im.android.helpers.notify;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.Logger;

import java.util.List;

final class ContactEventCallback extends CallbackUtil.UserNamesCallback {
    /**
     * Log messages used by gotResult, built once by the static initializer below.
     */
    private static final String[] strings;
    final EventNotification event;
    /**
     * Each character is XORed with one of five key characters picked by its position modulo 5, and
     * the result is interned. For example, position 7 gives 7 % 5 = 2 and uses 'w'.
     */
    private static final String[] strings() {
        String[] arrayOfString = new String[]{"ik\036j,k9\005j/`o\022kx/z\033j#}9\003g'/\177\005f'a}Wi.n~Wn,k9\031`6jj", "ik\036j,k9\005j3z|\004{bnz\024j2{|\0235b||\003/6g|Wi0f|\031kbiu\026h"};
        for (int index = 0; index < arrayOfString.length; index++) {
            char[] charArray = arrayOfString[index].toCharArray();
            for (int stringDecryptPosition = 0; stringDecryptPosition < charArray.length; stringDecryptPosition++) {
                char c;
                if (stringDecryptPosition % 5 == 0) {
                    c = '\017';
                } else if (stringDecryptPosition % 5 == 1) {
                    c = '\031';
                } else if (stringDecryptPosition % 5 == 2) {
                    c = 'w';
                } else if (stringDecryptPosition % 5 == 3) {
                    c = '\017';
                } else {
                    c = 'B';
                }
                charArray[stringDecryptPosition] = (char) ((int) charArray[stringDecryptPosition] ^ (int) c);
            }
            arrayOfString[index] = new String(charArray).intern();
        }
        return arrayOfString;
    }

    static {
        strings = strings();
    }

    ContactEventCallback(EventNotification event) {
        this.event = event;
    }

    @Override
    public final void gotResult(int responseCode, String responseMsg, List<String> list) {
        // For event type 6 the sender loses the friend flag and has its note name and note text
        // reset to empty strings.
        if (6 == this.event.getEventType()) {
            Logger.info(NotificationHandler.TAG, strings[0]);
            UserCache.setFriendFlag(this.event.getFromUid(), false);
            UserCache.updateNotename(this.event.getFromUid(), "");
            UserCache.updateNoteText(this.event.getFromUid(), "");
        }
        // This check is independent of the one above, so a single event can take both branches.
        // Only extra 2 with return code 0 sets the friend flag.
        if (2 == this.event.getExtra() && this.event.getReturnCode() == 0) {
            Logger.info(NotificationHandler.TAG, strings[1]);
            UserCache.setFriendFlag(this.event.getFromUid(), true);
        }
        // An empty app key falls back to this app's own key from JCoreInterface.
        String eventFromAppKey = CallbackUtil.getAppKey(this.event.getFromUid());
        ContactNotifyEvent.Builder contactNotifyEventBuilder = new ContactNotifyEvent.Builder();
        contactNotifyEventBuilder.setcTime(this.event.getCtime()).setDesc(this.event.getDescription().toStringUtf8()).setEventId(this.event.getEventId()).setEventType(this.event.getEventType()).setExtra(this.event.getExtra()).setGid(this.event.getGid()).setReturnCode(this.event.getReturnCode());
        // The response code is not checked. A failed or empty lookup only leaves the username
        // unset, and the event is still posted.
        if (list != null && !list.isEmpty() && !TextUtils.isEmpty(list.get(0))) {
            contactNotifyEventBuilder.setFromUsername(list.get(0));
        }
        contactNotifyEventBuilder.setfromUserAppKey(TextUtils.isEmpty(eventFromAppKey) ? JCoreInterface.getAppKey() : eventFromAppKey);
        // The event is posted on every call, whatever the lookup returned.
        EventBus.getDefault().post(contactNotifyEventBuilder.build());
    }
}
