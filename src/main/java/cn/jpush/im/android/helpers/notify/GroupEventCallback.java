/*
 * Receives display names for a group event's target uids and, by event type, calls the
 * NotificationHandler method that updates the stored member or silence lists and posts a
 * notification message. handleEvents creates one for event types 8 to 12 and 65 and passes it to
 * CallbackUtil.fetchUserNames with the event's toUidList. Type 8 reaches the switch but falls to
 * the default case, so it only produces the log line.
 */
package cn.jpush.im.android.helpers.notify;

import cn.jpush.im.android.protocol.im.event.EventNotification;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.Logger;

import java.util.List;

final class GroupEventCallback extends CallbackUtil.UserNamesCallback {
    private static final String[] strings;
    /**
     * The handler is kept so the result can be routed back into its synchronized member methods.
     * Those methods serialise updates to the same group.
     */
    GroupEventCallback(NotificationHandler notificationHandler, EventNotification event) {
        this.handler = notificationHandler;
        this.event = event;
    }

    final NotificationHandler handler;
    final EventNotification event;

    /**
     * Same position-keyed XOR over a five-character cycle, with its own key characters.
     */
    private static final String[] strings() {
        String[] arrayOfString = new String[]{"K2tAm\014%mQsXl;AtH3;", "Y3~F=B!vQn\014.t@=J%oWuI$", "\014.zYx_`", "\0144bDx\014"};
        for (int index = 0; index < arrayOfString.length; index++) {
            char[] charArray = arrayOfString[index].toCharArray();
            for (int stringDecryptPosition = 0; stringDecryptPosition < charArray.length; stringDecryptPosition++) {
                char c;
                if (stringDecryptPosition % 5 == 0) {
                    c = ',';
                } else if (stringDecryptPosition % 5 == 1) {
                    c = '@';
                } else if (stringDecryptPosition % 5 == 2) {
                    c = '\033';
                } else if (stringDecryptPosition % 5 == 3) {
                    c = '4';
                } else {
                    c = '\035';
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

    @Override
    public final void gotResult(int responseCode, String responseMsg, List<String> list) {
        // Logs the target uids, the names returned and the event type, joined by entries 0, 2 and
        // 3.
        Logger.info(NotificationHandler.TAG, strings[0] + this.event.getToUidList() + strings[2] + list + strings[3] + this.event.getEventType());
        // Work is done only on a zero response code with a non-null list. The names are passed on
        // unchanged as nameList.
        if (responseCode == 0 && list != null) {
            switch (this.event.getEventType()) {
                case 9:
                    this.handler.removeMembers(this.event.getFromUid(), this.event.getGid(), this.event.getEventId(), this.event.getToUidList(), list, this.event.getCtimeMs(), this.event.getDescription().toStringUtf8());
                    break;
                case 10:
                    this.handler.handleMembersAdded(this.event.getFromUid(), this.event.getGid(), this.event.getEventId(), this.event.getToUidList(), list, this.event.getCtimeMs());
                    break;
                case 11:
                    this.handler.removeMembersAndNotify(this.event.getFromUid(), this.event.getGid(), this.event.getEventId(), this.event.getToUidList(), list, this.event.getCtimeMs(), this.event.getDescription().toStringUtf8());
                    break;
                case 12:
                    NotificationHandler.handleGroupInfoUpdated(this.event);
                    break;
                // For type 65 the event's extra is the silence mode: 1 adds the uids to the
                // silenced set and 2 removes them.
                case 65:
                    this.handler.setMembersSilence(this.event.getFromUid(), this.event.getGid(), this.event.getEventId(), this.event.getToUidList(), list, this.event.getCtimeMs(), this.event.getExtra());
                    break;
                default:
                    break;
            }
        } else {
            // On failure nothing is changed here. handleEvents has already recorded the event in
            // ReceivedEventCache, so the cache will treat a repeat of it as handled.
            Logger.warn(NotificationHandler.TAG, strings[1]);
        }
    }
}
