package cn.jpush.im.android.tasks;

import android.content.ContentValues;

import cn.jpush.im.android.CurrentUser;
import cn.jpush.im.android.cache.DbAccess;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Fetches the groups I blocked; they replace the stored ones. */
public class GetBlockedGroupsTask {
    private final BasicCallback callback;

    public GetBlockedGroupsTask(BasicCallback callback, boolean isSync) {
        this.callback = callback;
    }

    public void execute() {
        JsonObject answer = ImServer.call("/blockedgroups?uid=" + CurrentUser.getUid(), null);
        if (ImServer.code(answer) == 0) {
            ContentValues off = new ContentValues();
            off.put("blocked", 0);
            DbAccess.update("groups", off, null, null);
            for (GroupInfo2 group : ImServer.groups(answer)) {
                ContentValues values = ImServer.groupValues(group);
                values.put("blocked", 1);
                GroupInfoCache.updateGroupInfo(group.getGroupID(), values);
            }
        }
        ConfigChecker.invokeCallback(callback, ImServer.code(answer), ImServer.message(answer));
    }
}
