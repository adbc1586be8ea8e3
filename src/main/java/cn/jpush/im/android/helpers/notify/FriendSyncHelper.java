/*
 * Turns a batch of contact and blocking event notifications into pending id sets, then refreshes
 * those ids from the server and writes the changes into the local user and group caches. parseArgs
 * runs first: it replays events in sequence order, fills the added/removed user sets and the
 * blocked/unblocked group sets, and keeps the last operation code in pendingOperation. executeSync
 * then uses that shared state. It sends one user-name lookup, one group-info request, or both, and
 * the request that answers applies the changes for pendingOperation and invokes the caller's
 * callback. When the events come from the cache, executeSync instead reloads the whole list that
 * pendingOperation names.
 */
package cn.jpush.im.android.helpers.notify;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.cache.EventCache;
import cn.jpush.im.android.cache.GroupInfoCache;
import cn.jpush.im.android.cache.UserCache;
import cn.jpush.im.android.proto.im.JPushProtocol;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.android.utils.ExtrasCodec;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FriendSyncHelper extends BaseEventHandler {
	/**
	 * Text constants, decoded once in the static block below and referred to by index.
	 */
	private static final String[] strings;
	private static final String tag =FriendSyncHelper.class.getSimpleName();
	/**
	 * Operation code (100 to 103 in the branches below) taken from the last processed event or
	 * from the cache source string; executeSync uses it to choose which caches to update.
	 */
	private int pendingOperation;
	/**
	 * User ids to apply as added. updateIdSets keeps an id in at most one of addedIds and
	 * removedIds, and insertion order is preserved.
	 */
	private final Set<Long> addedIds = new LinkedHashSet<>();
	private final Set<Long> removedIds = new LinkedHashSet<>();
	/**
	 * Contact info keyed by uid, for import into UserCache under operation 100. A null value marks
	 * a friend that was added with no info yet.
	 */
	private final Map<Long, JsonModels.ContactInfoEntity> contactInfoMap = new HashMap<>();
	/**
	 * Group ids whose flag is to be cleared; the counterpart of blockedIds.
	 */
	private final Set<Long> unblockedIds = new LinkedHashSet<>();
	private final Set<Long> blockedIds = new LinkedHashSet<>();

	static {
		//解码字符串常量
		String[] encoded = new String[] {"?)\030\023!o.\030\017)o+\013\003,*", "a", "o'\004Zd", "o<\023\020!uh", "o/\030\0171?;J\017\")rJ", "&/\004\0176*h\007\031d ?\004@!9-\004\024", "-)\016@+?-\030\0010&'\004@-!h\014\022+\"", "<1\004\003d;1\032\005~o", "o*\005\004=uh", "o/\030\0171?;J\017*uh", "o'\014\006~o", "o=\003\0047uh", "o<\003\015!uh", "o'\032\0056.<\003\017*uh", "<1\004\003d*>\017\0160o", "o'\032\0056.<\003\017*uh", "=-\032\014%6h\005\020!=)\036\011+!h", "<=\011\003!<;", "-$\005\003/*,", "!'\016\0117;=\030\002"};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	/**
	 * XORs each char with one of five keys chosen by position mod 5, so position 0 uses 79 and
	 * position 6 uses 72. The result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 96;
				break;
			default:
				key = 68;
				break;
			}
			chars[pos] = (char) (key ^ chars[pos]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Moves ids into one set of a pair and out of the other, so the last event for an id decides.
	 * Example: adding user 5 and then removing it leaves 5 only in removedIds. When forUsers is
	 * false, addingNotRemoving selects blockedIds.
	 */
	private void updateIdSets(boolean forUsers, boolean addingNotRemoving, List<Long> ids) {
        if (forUsers && addingNotRemoving) {
        	removedIds.removeAll(ids);
            addedIds.addAll(ids);
        } else if (forUsers) {
        	removedIds.addAll(ids);
            addedIds.removeAll(ids);
        } else if (addingNotRemoving) {
        	unblockedIds.removeAll(ids);
            blockedIds.addAll(ids);
        } else {
        	unblockedIds.addAll(ids);
            blockedIds.removeAll(ids);
        }
    }

	@Override
	protected final void parseArgs(String from, List<JPushProtocol.EventNotification> evtList, int evtType, boolean parseFromCache) {
		// For cached events, only the operation code is recovered, from the second "_"-separated
		// field of from, so "x_101" gives 101. A non-numeric field is logged and the previous
		// value kept.
		if (parseFromCache) {
			Logger.debug(tag, strings[0]);
			if (from != null) {
				try {
	            	pendingOperation = Integer.parseInt(from.split("_")[1]);
	            } catch (NumberFormatException e) {
	            	Logger.error(tag, strings[6]);
	            }
			}
			return;
		}
		//按key升序处理eventList
        Map<Long, JPushProtocol.EventNotification> sortedMap = new TreeMap<Long, JPushProtocol.EventNotification>();
        for (JPushProtocol.EventNotification event : evtList) {
            sortedMap.put(event.getSequence(), event);
        }

        for (JPushProtocol.EventNotification event : sortedMap.values()) {
        	//忽略自己发起的事件
            if (JCoreInterface.getUid() == event.getFromUid()) {
                Logger.info(tag, strings[5]);
                continue;
            }
            Logger.debug(tag, new StringBuilder(strings[14])
                .append(event.getEventId()).append(strings[12]).append( event.getTimestamp())
                .append(strings[13]).append(event.getOperation()).append(strings[3]).append(event.getEventType())
                .append(strings[8]).append(event.getEventBody().toStringUtf8())
                .append(strings[11]).append(event.getUidList()).toString());
            List<Long> uidList = event.getUidList();
            // Updated for every handled event, so the operation of the last event in sequence
            // order is the one executeSync acts on.
            pendingOperation = event.getOperation();
            switch (event.getEventType()) {
                case 1:
                	// For types 1 and 2, operation 103 routes the ids to the group sets and any
                	// other operation routes them to the user sets.
                	updateIdSets(isUserType(pendingOperation), true, uidList);
                    break;
                case 2:
                	updateIdSets(isUserType(pendingOperation), false, uidList);
                    break;
                case 5:
                	updateIdSets(true, true, uidList);
                	for (long uid : uidList) {
                		// putIfAbsent keeps info already collected by an earlier memo event in
                		// this batch.
                		contactInfoMap.putIfAbsent(uid, null);
                	}
                    break;
                case 6:
                	updateIdSets(true, false, uidList);
                	for (long uid : uidList) {
                		contactInfoMap.remove(uid);
                	}
                    break;
                case 7://更新备注信息
                	updateIdSets(true, true, uidList);
                	// Only the first uid is used. A memo update is merged field by field, so null
                	// memo fields in the event keep the stored values.
                	long uid = uidList.get(0);
                	JsonModels.ContactInfoEntity changedInfo = ExtrasCodec.fromJson(event.getEventBody().toStringUtf8(), JsonModels.ContactInfoEntity.class);
                	JsonModels.ContactInfoEntity tmpInfo = contactInfoMap.get(uid);
                	if (tmpInfo != null) {
                		if (changedInfo.memo_name != null) {
                			tmpInfo.memo_name = changedInfo.memo_name;
                		}
                		if (changedInfo.memo_others != null) {
                			tmpInfo.memo_others = changedInfo.memo_others;
                		}
                	} else {
                		contactInfoMap.put(uid, changedInfo);
                	}
                    break;
                case 31:
                	updateIdSets(true, true, uidList);
                    break;
                case 32:
                	updateIdSets(true, false, uidList);
                    break;
                case 33:
                	updateIdSets(false, true, uidList);
                    break;
                case 34:
                	updateIdSets(false, false, uidList);
                    break;
                case 35:
                	// Types 35 and 36 change only the global sync flag and touch none of the id
                	// sets.
                	cn.jpush.im.android.IMConfigs.setSyncFlag(1);
                    break;
                case 36:
                	cn.jpush.im.android.IMConfigs.setSyncFlag(0);
                    break;
                default:
                    break;
            }
        }
        Logger.debug(tag, new StringBuilder(strings[7]).append(evtType)
                .append(strings[15]).append(pendingOperation)
                .append(strings[2]).append(addedIds)
                .append(strings[10]).append(removedIds)
                .append(strings[9]).append(blockedIds)
                .append(strings[4]).append(unblockedIds)
                .append(strings[1]).toString());
	}
	
	/**
	 * True for the four operation codes 100 to 103 inclusive.
	 */
	static boolean isSyncType(int evtType) {
        return evtType >= 100 && evtType <= 103;
    }
	/**
	 * Only operation 103 is a group operation.
	 */
	private static boolean isUserType(int evtType) {
		return 103 != evtType;
	}

	// with both requests sent, the last to succeed (or the first to fail) applies the changes and answers
	private static boolean answers(AtomicInteger waiting, int status) {
		// The first failure answers immediately and sets the counter to 0, so every later callback
		// returns false. Example with waiting = 2: the first success decrements it to 1 and
		// returns false, then the second success decrements it to 0 and answers.
		if (waiting.get() == 0 || status == 0 && waiting.decrementAndGet() > 0) {
			return false;
		}
		waiting.set(0);
		return true;
	}

	@Override
	protected final void executeSync(final List<JPushProtocol.EventNotification> events, boolean isFromCache, final BasicCallback callback) {
		// For cached events the whole list for the operation is fetched again and the callback
		// reports success right away, whatever the fetch returns.
		if (isFromCache) {
			Logger.debug(tag, strings[16] + pendingOperation);
			switch (pendingOperation) {
			case 100:
				new GetFriendListTask(null, false).execute();
				break;
			case 101:
				new GetBlackListTask(null, false).execute();
				break;
			case 102:
				new GetNoDisturbListTask(false).execute();
				break;
			case 103:
				new GetBlockedGroupsTask(null, false).execute();
				break;
			default:
				break;
			}
			ConfigChecker.invokeCallback(callback, 0, strings[17]);
		} else {
			// Added and removed ids are merged into one request list, because the server lookup
			// only needs to know which ids changed.
			final List<Long> changedUids = new ArrayList<Long>(addedIds);
			changedUids.addAll(removedIds);
			final List<Long> changedGroupIds = new ArrayList<Long>(blockedIds);
			changedGroupIds.addAll(unblockedIds);
			
			// With nothing to refresh, success is reported without any request.
			if (changedUids.isEmpty() && changedGroupIds.isEmpty()) {
				ConfigChecker.invokeCallback(callback, 0, strings[17]);
				return;
			}
			// The counter equals the number of requests about to be sent, so answers lets exactly
			// one callback run the cache update.
			final AtomicInteger waiting = new AtomicInteger(changedUids.isEmpty() || changedGroupIds.isEmpty() ? 1 : 2);
			if (!changedUids.isEmpty()) {
				//根据uid同步，成功后更新本地缓存
				CallbackUtil.fetchUserNames(changedUids, new CallbackUtil.UserNamesCallback() {
	                @Override
	                public final void gotResult(int status, String desc, List<String> usernames) {
	                	if (!answers(waiting, status)) {
	                		return;
	                	}
	                	if (status == 0) {
	                		// One ContentValues is reused: the second put replaces the first value
	                		// under the same key, so each updateGroups call writes a single
	                		// column.
	                		ContentValues cv = new ContentValues();
	                		switch (pendingOperation) {
							case 100:
								UserCache.getInstance().importContacts(contactInfoMap);
								UserCache.getInstance().clearNotes(removedIds);
								break;
							case 101:
								UserCache.getInstance().setBlacklistAll(addedIds, true);
								UserCache.getInstance().setBlacklistAll(removedIds, false);
								break;
							case 102:
								UserCache.getInstance().setNoDisturbAll(addedIds, true);
								UserCache.getInstance().setNoDisturbAll(removedIds, false);
								cv.put(strings[19], 1);
								GroupInfoCache.updateGroups(blockedIds, cv);
								cv.put(strings[19], 0);
								GroupInfoCache.updateGroups(unblockedIds, cv);
								break;
							case 103:
								// Operation 103 writes its group column, and operation 102 writes
								// a different column.
								cv.put(strings[18], 1);
								GroupInfoCache.updateGroups(blockedIds, cv);
								cv.put(strings[18], 0);
								GroupInfoCache.updateGroups(unblockedIds, cv);
								break;
							default:
								break;
							}
	                	}
	                	ConfigChecker.invokeCallback(callback, status, desc);
	                }
	            });
			}
			if (!changedGroupIds.isEmpty()) {
				//根据gid拉取群信息，成功后更新本地缓存
	            Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
	            for (long gid : changedGroupIds) {
	                groups.put(gid, new GetGroupInfoListTaskMng.GroupEntity(gid, null));
	            }
	            new GetGroupInfoListTask(cn.jpush.im.android.IMConfigs.getUserID(), groups, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
	                @Override
	                public final void gotResult(int responseCode, String errmsg, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result) {
	                	if (!answers(waiting, responseCode)) {
	                		return;
	                	}
	                	if (responseCode == 0) {
	                		ContentValues cv = new ContentValues();
	                		// This switch repeats the user-callback switch, so whichever request
	                		// answers applies the same cache changes.
	                		switch (pendingOperation) {
							case 100:
								UserCache.getInstance().importContacts(contactInfoMap);
								UserCache.getInstance().clearNotes(removedIds);
								break;
							case 101:
								UserCache.getInstance().setBlacklistAll(addedIds, true);
								UserCache.getInstance().setBlacklistAll(removedIds, false);
								break;
							case 102:
								UserCache.getInstance().setNoDisturbAll(addedIds, true);
								UserCache.getInstance().setNoDisturbAll(removedIds, false);
								cv.put(strings[19], 1);
								GroupInfoCache.updateGroups(blockedIds, cv);
								cv.put(strings[19], 0);
								GroupInfoCache.updateGroups(unblockedIds, cv);
								break;
							case 103:
								cv.put(strings[18], 1);
								GroupInfoCache.updateGroups(blockedIds, cv);
								cv.put(strings[18], 0);
								GroupInfoCache.updateGroups(unblockedIds, cv);
								break;
							default:
								break;
							}
	                	}
	                	ConfigChecker.invokeCallback(callback, responseCode, errmsg);
	                }
	            }, false).execute();
			}
		}
		// Runs on both paths once the requests have been issued, recording the events under key 0.
		EventCache.getInstance().recordEvents(0L, events);
	}
}
