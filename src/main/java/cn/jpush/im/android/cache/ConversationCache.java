/*
 * Keeps conversations in a concurrent in-memory map keyed by type and target, loading each from
 * ConversationDb on first use and attaching the user or group it points to. Lookups read the map
 * first and fall back to the database. Title and avatar updates change the held object and also
 * write through to the database, while user and member changes touch only held objects. Member and
 * silence updates act on the GroupInfo2 attached to a held group conversation, so they do nothing
 * when that conversation is not in memory.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupInfo2;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The conversations held in memory, each with its user or group; what changes is stored through ConversationDb. */
public final class ConversationCache {
    /**
     * A single eagerly created instance, so every caller shares one map.
     */
    private static final ConversationCache instance = new ConversationCache();
    private final Map<String, ConversationImpl> held = new ConcurrentHashMap<>();

    public static ConversationCache getInstance() {
        return instance;
    }

    /**
     * Only single conversations include the app key, so the same user name under two app keys
     * stays apart. For example, group 100 gives "group:100" and user alice under key k gives
     * "single:alice:k"; a null key gives "single:alice:null".
     */
    private static String key(ConversationType type, String targetId, String appKey) {
        return type + ":" + targetId + (type == ConversationType.single ? ":" + appKey : "");
    }

    /**
     * Attaches the target before caching: the user by name and app key for single, the group row
     * by id for group, and none for chatroom. A group target id must parse as a long. The put
     * replaces any conversation held under the same key.
     */
    private ConversationImpl hold(ConversationImpl conv) {
        if (conv.getType() == ConversationType.single) {
            conv.setTargetInfo(UserCache.getUserByName(conv.getTargetId(), conv.getTargetAppKey()));
        } else if (conv.getType() == ConversationType.group) {
            conv.setTargetInfo(GroupInfoCache.getGroupInfo(Long.parseLong(conv.getTargetId())));
        }
        held.put(key(conv.getType(), conv.getTargetId(), conv.getTargetAppKey()), conv);
        return conv;
    }

    /** The held or stored conversation; null when there is none. */
    public ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        ConversationImpl conv = held.get(key(type, targetId, appKey));
        if (conv == null) {
            // Only a miss reaches the database, and a row that is found is held so the next lookup
            // skips the database.
            conv = ConversationDb.findConversation(type, targetId, appKey);
            if (conv != null) {
                hold(conv);
            }
        }
        return conv;
    }

    public ConversationImpl getSingleConversation(String username, String appKey) {
        return getConversation(ConversationType.single, username, appKey);
    }

    public ConversationImpl getGroupConversation(long gid) {
        return getConversation(ConversationType.group, String.valueOf(gid), null);
    }

    public ConversationImpl createGroupConversation(long gid) {
        // Unlike getConversation, this asks ConversationDb to create the row when it is absent,
        // then holds the result, replacing any object already held.
        ConversationImpl conv = ConversationDb.getOrCreateConversation(ConversationType.group, String.valueOf(gid), null);
        return conv == null ? null : hold(conv);
    }

    /**
     * Empties memory only; stored conversations stay and are reloaded on the next lookup.
     */
    public void clear() {
        held.clear();
    }

    public void updateLatestMessage(ConversationType type, String targetId, String appKey, Message message) {
        // Goes straight to ConversationDb without touching the held object.
        ConversationDb.updateLatestMessage(type, targetId, appKey, message);
    }

    public void updateTitle(ConversationType type, String username, String appKey, String title) {
        ConversationImpl conv = held.get(key(type, username, appKey));
        if (conv != null) {
            conv.setTitle(title);
        }
        // The database is written whether or not the conversation is held.
        ConversationDb.updateName(type, username, appKey, title);
    }

    public void updateAvatar(ConversationType type, String username, String appKey, String avatarPath) {
        ConversationImpl conv = held.get(key(type, username, appKey));
        if (conv != null) {
            conv.setAvatarPath(avatarPath);
        }
        ConversationDb.updateAvatar(type, username, appKey, avatarPath);
    }

    /** Hands the changed user to the held single conversation with that user. */
    public void updateSingleInfo(String username, String appKey, ContentValues values) {
        // Re-reads the user from UserCache rather than applying the given values; when nothing is
        // held it does nothing, not even a database write.
        ConversationImpl conv = held.get(key(ConversationType.single, username, appKey));
        if (conv != null) {
            conv.setTargetInfo(UserCache.getUserByName(username, appKey));
        }
    }

    private GroupInfo2 heldGroup(long gid) {
        ConversationImpl conv = held.get(key(ConversationType.group, String.valueOf(gid), null));
        // Casts the target that hold set from GroupInfoCache; the result is null if the group had
        // no row when the conversation was held.
        return conv == null ? null : (GroupInfo2) conv.getTargetInfo();
    }

    /** The given uids are all the members of the held group. */
    public void setGroupMembers(long gid, Collection<Long> members) {
        // Only the held copy changes; the groups table keeps its members column as it was.
        GroupInfo2 info = heldGroup(gid);
        if (info != null) {
            info.getMemberUids().clear();
            info.getMemberUids().addAll(members);
        }
    }

    public void removeGroupMembers(long gid, Collection<Long> uids) {
        GroupInfo2 info = heldGroup(gid);
        if (info != null) {
            // Uids that are not members are skipped without error.
            info.getMemberUids().removeAll(uids);
        }
    }

    public void addSilenceMembers(long gid, Collection<Long> uids) {
        GroupInfo2 info = heldGroup(gid);
        if (info != null) {
            info.getSilenceUids().addAll(uids);
        }
    }

    public void removeSilenceMembers(long gid, Collection<Long> uids) {
        GroupInfo2 info = heldGroup(gid);
        if (info != null) {
            info.getSilenceUids().removeAll(uids);
        }
    }
}
