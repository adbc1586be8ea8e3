/*
 * Holds the application context that JMessageClient.init stores for library-wide use.
 */
package cn.jpush.im.android;

import android.content.Context;

public final class AppGlobals {
    public static Context context;
}
