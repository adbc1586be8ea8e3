/*
 * Holds GroupEntity, which pairs a group id with its info; info may be null, as for placeholders
 * before a fetch.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.model.GroupInfo;

public final class GetGroupInfoListTaskMng {
    public static class GroupEntity {
        public final long gid;
        public final GroupInfo info;

        public GroupEntity(long gid, GroupInfo info) {
            this.gid = gid;
            this.info = info;
        }
    }
}
