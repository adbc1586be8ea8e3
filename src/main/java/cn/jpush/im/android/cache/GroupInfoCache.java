/*
 * Reads and writes the groups table through DbAccess, turning a row into a GroupInfo2 whose member
 * and silenced sets come from JSON uid arrays. Every read queries the table again, so
 * getMemberUids and getSilenceUids each build a fresh GroupInfo2, and changes made to their sets
 * are not stored. updateGroupInfo upserts by trying an update first and inserting only when no row
 * matched.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.impl.GroupInfo2;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.utils.ExtrasCodec;
import cn.jpush.im.android.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The groups table: name, avatar, members and silenced members (JSON arrays of uids), and the flags. */
public final class GroupInfoCache {
    private static final String TABLE = "groups";

    public static GroupInfo2 getGroupInfo(long gid) {
        Cursor c = DbAccess.query(TABLE, null, "gid = ?", new String[]{String.valueOf(gid)}, null, null);
        try {
            if (!c.moveToFirst()) {
                // No row for the gid gives null, which getMemberUids and getSilenceUids pass on.
                return null;
            }
            return new GroupInfo2(gid, c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("avatar")),
                    uids(c.getString(c.getColumnIndexOrThrow("members"))), uids(c.getString(c.getColumnIndexOrThrow("silenced"))));
        } finally {
            c.close();
        }
    }

    /**
     * A null column gives an empty set; the LinkedHashSet keeps the JSON order and drops repeated
     * uids, so [3,1,3] becomes {3,1}.
     */
    private static Set<Long> uids(String json) {
        Set<Long> uids = new LinkedHashSet<>();
        if (json != null) {
            uids.addAll(Arrays.asList(ExtrasCodec.fromJson(json, Long[].class)));
        }
        return uids;
    }

    /** The given title, else the members' display names, else the group id. */
    public static String getDefaultGroupName(long gid, String title) {
        // Fallback order: a non-empty title wins; otherwise the members' display names are joined
        // by commas, as in "u1,u2"; with no names the gid itself is used as text, as in "100".
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        List<String> names = new ArrayList<>();
        for (UserEntry user : UserCache.getUsers(getMemberUids(gid))) {
            names.add(user.resolveDisplayName(true));
        }
        return names.isEmpty() ? String.valueOf(gid) : TextUtils.join(",", names);
    }

    public static int getIntValue(long gid, String column) {
        Cursor c = DbAccess.query(TABLE, new String[]{column}, "gid = ?", new String[]{String.valueOf(gid)}, null, null);
        try {
            // A missing row reads as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static Set<Long> getMemberUids(long gid) {
        GroupInfo2 info = getGroupInfo(gid);
        return info == null ? null : info.getMemberUids();
    }

    public static Set<Long> getSilenceUids(long gid) {
        GroupInfo2 info = getGroupInfo(gid);
        return info == null ? null : info.getSilenceUids();
    }

    /** Stores the values of the group, adding its row when it has none. */
    public static boolean updateGroupInfo(long gid, ContentValues values) {
        // Update first: if a row for the gid already exists, it is changed and no insert runs.
        if (updateGroupFlags(gid, values)) {
            return true;
        }
        // The copy leaves the caller's values untouched when gid is added for the insert.
        ContentValues row = new ContentValues(values);
        row.put("gid", gid);
        // insert gives -1 on failure, so the result is then false.
        return DbAccess.insert(TABLE, row) > 0;
    }

    public static boolean updateGroupFlags(long gid, ContentValues values) {
        return DbAccess.update(TABLE, values, "gid = ?", new String[]{String.valueOf(gid)});
    }

    public static boolean updateGroups(Collection<Long> gids, ContentValues values) {
        // An empty collection returns false before any query is built; the ids go into the IN
        // clause itself, so no args are passed.
        return !gids.isEmpty() && DbAccess.update(TABLE, values, NumberUtil.buildInClause("gid", gids), null);
    }
}
