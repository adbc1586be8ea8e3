package cn.jpush.im.android.tasks;

public final class JsonModels {
    /** A friend's memo name and memo text, as the server sends them. */
    public static class ContactInfoEntity {
        public String memo_name;
        public String memo_others;
    }
}
