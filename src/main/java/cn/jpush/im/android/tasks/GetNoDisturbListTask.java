package cn.jpush.im.android.tasks;

import android.content.ContentValues;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.cache.DbAccess;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Fetches my no-disturb users and groups; they replace the stored ones. */
public class GetNoDisturbListTask {
    private final BasicCallback callback;

    public GetNoDisturbListTask(boolean isSync) {
        this(null, isSync);
    }

    public GetNoDisturbListTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/nodisturb?uid=" + CurrentUser.getUid(), null);
        if (ImServer.code(answer) == 0) {
            List<UserEntry> users = ImServer.users(answer);
            List<Long> uids = new ArrayList<>();
            for (UserEntry user : users) {
                uids.add(user.getUserID());
            }
            UserCache.saveUsers(users, true, false, false, false);
            UserCache.clearBlocks();
            UserCache.setBlockedAll(uids, true);
            ContentValues off = new ContentValues();
            off.put("nodisturb", 0);
            DbAccess.update("groups", off, null, null);
            for (GroupInfo2 group : ImServer.groups(answer)) {
                ContentValues values = ImServer.groupValues(group);
                values.put("nodisturb", 1);
                GroupInfoCache.updateGroupInfo(group.getGroupID(), values);
            }
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
