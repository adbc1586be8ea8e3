package cn.jpush.im.android.tasks;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jpush.im.android.cache.DbAccess;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.utils.ExtrasCodec;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The IM server, at the address that the system property "im.server.url" gives: each call sends JSON (POST) or
 * nothing (GET) and reads a JSON object whose "code" is 0 on success, else an error code with its "message".
 */
public final class ImServer {
    public static final String SETTING = "im.server.url";
    public static final int NETWORK_ERROR = 871104;
    private static final Gson GSON = new Gson();

    public static JsonObject call(String path, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(SETTING) + path).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    writer.write(GSON.toJson(body));
                }
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", NETWORK_ERROR);
            error.addProperty("message", String.valueOf(e));
            return error;
        }
    }

    public static int code(JsonObject answer) {
        return answer.get("code").getAsInt();
    }

    public static String message(JsonObject answer) {
        JsonElement message = answer.get("message");
        return message == null ? "" : message.getAsString();
    }

    public static List<UserEntry> users(JsonObject answer) {
        return Arrays.asList(GSON.fromJson(answer.get("users"), UserEntry[].class));
    }

    static List<GroupInfo2> groups(JsonObject answer) {
        return Arrays.asList(GSON.fromJson(answer.get("groups"), GroupInfo2[].class));
    }

    /** Fetches the users in one request and, on success, stores them. */
    public static JsonObject fetchUsers(Collection<Long> uids) {
        JsonObject answer = call("/users?uids=" + TextUtils.join(",", uids), null);
        if (code(answer) == 0) {
            saveUsers(answer);
        }
        return answer;
    }

    /** Stores the users of the answer, their flags left as they are; returns their uids. */
    static List<Long> saveUsers(JsonObject answer) {
        List<UserEntry> users = users(answer);
        List<Long> uids = new ArrayList<>();
        for (UserEntry user : users) {
            uids.add(user.getUserID());
        }
        UserCache.saveUsers(users, true, false, false, false);
        return uids;
    }

    /** Stores the groups of the answer as the only ones with the given flag set. */
    static void saveFlaggedGroups(JsonObject answer, String flag) {
        ContentValues off = new ContentValues();
        off.put(flag, 0);
        DbAccess.update("groups", off, null, null);
        for (GroupInfo2 group : groups(answer)) {
            ContentValues values = groupValues(group);
            values.put(flag, 1);
            GroupInfoCache.updateGroupInfo(group.getGroupID(), values);
        }
    }

    static <T> T[] parse(JsonElement json, Class<T[]> type) {
        return GSON.fromJson(json, type);
    }

    /** The group's row in the groups table, less its flags. */
    static ContentValues groupValues(GroupInfo2 group) {
        ContentValues values = new ContentValues();
        values.put("name", group.getGroupName());
        values.put("avatar", group.getAvatarFile() == null ? null : group.getAvatarFile().getPath());
        values.put("members", ExtrasCodec.encodeUids(group.getMemberUids()));
        values.put("silenced", ExtrasCodec.encodeUids(group.getSilenceUids()));
        return values;
    }
}
