/*
 * Converts values to and from JSON with one shared Gson; encodeUids writes uids as a JSON array
 * such as [1,2,3], the form the groups table stores.
 */
package cn.jpush.im.android.utils;

import com.google.gson.Gson;

import java.util.Collection;

public final class ExtrasCodec {
    private static final Gson GSON = new Gson();

    public static String encode(Object value) {
        return GSON.toJson(value);
    }

    public static String encodeUids(Collection<Long> uids) {
        return GSON.toJson(uids);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
