/*
 * Read-only view of a group: its id, name and avatar file.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public interface GroupInfo {
    long getGroupID();

    String getGroupName();

    File getAvatarFile();
}
