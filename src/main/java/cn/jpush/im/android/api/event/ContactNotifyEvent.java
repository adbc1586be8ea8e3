/*
 * Event posted to the app for a contact notification, with the sender, a description and the ids
 * and codes that came with it. It has no public setters, so instances come only from the nested
 * Builder, which fills one event field by field. Fields left unset keep their Java defaults: 0 for
 * the numbers and null for the strings.
 */
package cn.jpush.im.android.api.event;

public class ContactNotifyEvent {
    private long cTime;
    private String desc;
    private long eventId;
    private int eventType;
    private int extra;
    private long gid;
    private int returnCode;
    private String fromUsername;
    private String fromUserAppKey;

    public long getcTime() {
        return cTime;
    }

    public String getDesc() {
        return desc;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getExtra() {
        return extra;
    }

    public long getGid() {
        return gid;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getfromUserAppKey() {
        return fromUserAppKey;
    }

    /**
     * Every setter writes into the single event created with this builder and returns the builder
     * for chaining, so nothing is copied along the way.
     */
    public static class Builder {
        private final ContactNotifyEvent event = new ContactNotifyEvent();

        public Builder setcTime(long cTime) {
            event.cTime = cTime;
            return this;
        }

        public Builder setDesc(String desc) {
            event.desc = desc;
            return this;
        }

        public Builder setEventId(long eventId) {
            event.eventId = eventId;
            return this;
        }

        public Builder setEventType(int eventType) {
            event.eventType = eventType;
            return this;
        }

        public Builder setExtra(int extra) {
            event.extra = extra;
            return this;
        }

        public Builder setGid(long gid) {
            event.gid = gid;
            return this;
        }

        public Builder setReturnCode(int returnCode) {
            event.returnCode = returnCode;
            return this;
        }

        public Builder setFromUsername(String fromUsername) {
            event.fromUsername = fromUsername;
            return this;
        }

        public Builder setfromUserAppKey(String fromUserAppKey) {
            event.fromUserAppKey = fromUserAppKey;
            return this;
        }

        /**
         * Hands out the builder's own instance: setters called after build still change the
         * returned event, and a second build returns the same object.
         */
        public ContactNotifyEvent build() {
            return event;
        }
    }
}
