/*
 * Group model built from its constructor arguments, exposing the id, the name, the avatar path as
 * a File, and the member and silenced uid sets.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.model.GroupInfo;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** A group as the groups table and the server hold it; the field names are the server's JSON keys. */
public class GroupInfo2 implements GroupInfo {
    private long gid;
    private String name;
    private String avatar;
    /**
     * The constructor replaces these empty initialisers, so the getters return whatever sets the
     * caller passed in, possibly null. Changes made through the getters alter that caller's set.
     */
    private Set<Long> members = new LinkedHashSet<>();
    private Set<Long> silenced = new LinkedHashSet<>();

    public GroupInfo2(long gid, String name, String avatar, Set<Long> members, Set<Long> silenced) {
        this.gid = gid;
        this.name = name;
        this.avatar = avatar;
        this.members = members;
        this.silenced = silenced;
    }

    @Override
    public long getGroupID() {
        return gid;
    }

    @Override
    public String getGroupName() {
        return name;
    }

    @Override
    public File getAvatarFile() {
        return avatar == null ? null : new File(avatar);
    }

    public Set<Long> getMemberUids() {
        return members;
    }

    public Set<Long> getSilenceUids() {
        return silenced;
    }
}
