/*
 * Sync action that refetches the groups whose ids parse collected through one
 * GetGroupInfoListTask. It forwards the task's code and message to the callback; the fetched
 * groups themselves are not passed on.
 */
package cn.jpush.im.android.helpers.notify.action;

import cn.jpush.im.android.IMConfigs;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Command 201: the groups that the events name are fetched again in one batch and stored. */
public class GroupSyncAction extends SyncAction {
    public GroupSyncAction(List<JPushProtocol.EventNotification> events) {
        super(events);
    }

    @Override
    public void execute(final BasicCallback callback) {
        // An empty id set reports success at once, without building a task.
        if (ids.isEmpty()) {
            ConfigChecker.invokeCallback(callback, 0, "");
            return;
        }
        // Each id is seeded with a placeholder entity whose info is null. The map's keys become
        // the request's gid list, in the order parse collected them.
        Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups = new LinkedHashMap<>();
        for (long gid : ids) {
            groups.put(gid, new GetGroupInfoListTaskMng.GroupEntity(gid, null));
        }
        new GetGroupInfoListTask(IMConfigs.getUserID(), groups, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result) {
                ConfigChecker.invokeCallback(callback, responseCode, responseMessage);
            }
        }, false).execute();
    }
}
