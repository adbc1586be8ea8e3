package cn.jpush.im.android.eventbus;

/** The bus on which the library posts its events to the app; greenrobot's EventBus does the work. */
public class EventBus extends org.greenrobot.eventbus.EventBus {
    private static final EventBus defaultInstance = new EventBus();

    public static EventBus getDefault() {
        return defaultInstance;
    }
}
