/*
 * Keeps user entries in an in-memory map keyed by user ID, layered over a database store reached
 * through UserStore and DbAccess. getUser, getUserByName and getUsers read the map first, then
 * fall back to the store and add what they find. The other getters go straight to the store. Each
 * write method updates the database first and then patches the cached entry in place, if one
 * exists; an uncached user is not loaded by a write. The string tables and the map are static
 * state built once by the static initializer, so every method shares them.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.ExtrasCodec;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.tasks.JsonModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserCache {
    /**
     * Keys put into ContentValues and arguments passed to DbAccess.update, always reached by
     * index, so reordering the encoded table silently changes which key each method writes.
     */
    private static final String[] strings;
    // String table of the contact import transaction
    private static final String[] transactionStrings;
    /**
     * Created as a ConcurrentHashMap in the static block. Setters mutate the stored entries in
     * place, so a caller holding an entry returned by getUser sees later updates through the same
     * object.
     */
    private static Map<Long, UserEntry> userCache;
    /**
     * Created lazily by getInstance; importContacts is the only instance method, so callers need
     * it only for contact imports.
     */
    private static UserCache instance;

    private UserCache() {}
    
    /**
     * Resets, across the whole table in one DbAccess.update, the keys that setFriendFlag,
     * updateNotename and updateNoteText write (entries 5, 6 and 2). It then clears the same three
     * fields on every cached entry, so the map matches the database without a reload; always
     * returns true.
     */
    public static boolean clearAllNotes() {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(strings[5], 0);
    	contentValues.put(strings[6], "");
    	contentValues.put(strings[2], "");
    	DbAccess.update(strings[13], contentValues, strings[14], null);
    	for (UserEntry user : userCache.values()) {
    	    if (user != null) {
    	      user.setFriend(false);
    	      user.setNotename("");
    	      user.setNoteText("");
    	    }
    	}
    	return true;
    }
    
    /**
     * Sets the key written by setNoDisturb (entry 7) to 0 through one database update, then zeroes
     * the flag on every cached entry.
     */
    public static boolean clearNoDisturb() {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(strings[7], 0);
    	DbAccess.update(strings[13], contentValues, strings[16], null);
            for (UserEntry user : userCache.values()) {
                if (user != null) {
                  user.setNoDisturb(0);
                }
            }
    	return true;
    }
    
    /**
     * Same three resets as clearAllNotes but limited to the given IDs through
     * UserStore.updateUsers. userIdList must not be null, because the for-each loop dereferences
     * it; IDs that are not cached are skipped rather than loaded.
     */
    public static boolean clearNotes(Collection<Long> userIdList) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(strings[5], 0);
    	contentValues.put(strings[6], "");
    	contentValues.put(strings[2], "");
        UserStore.updateUsers(userIdList, contentValues);
    	for (long userid : userIdList) {
    	    UserEntry user = getCachedUser(userid);
    	    if (user != null) {
    	      user.setFriend(false);
    	      user.setNotename("");
    	      user.setNoteText("");
    	    }
    	}
    	return true;
    }
    
    /**
     * Sets the key written by setBlacklist (entry 8) to 0 in one database update, then clears the
     * flag on every cached entry.
     */
    public static boolean clearBlacklist() {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(strings[8], 0);
    	DbAccess.update(strings[13], contentValues, strings[12], null);
        for (UserEntry user : userCache.values()) {
            if (user != null) {
              user.setBlacklist(0);
            }
        }
    	return true;
    }

    /**
     * Empties memory only; database rows are untouched, so the next getUser for any ID reads the
     * store again.
     */
    public static void clearCache() {
        userCache.clear();
    }
    
    /**
     * A null entry is ignored and reported as false; otherwise the entry is keyed by its own ID
     * and replaces any earlier entry for that ID.
     */
    private static boolean cacheUser(UserEntry entry) {
    	if (entry != null) {
    		userCache.put(entry.getUserID(), entry);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Pairs with a null key or value are skipped, so IDs the store could not resolve stay absent
     * instead of being cached as null.
     */
    private static boolean cacheUsers(Map<Long, UserEntry> idToUserMap) {
    	for (Map.Entry<Long, UserEntry> entry : idToUserMap.entrySet()) {
    		Long userId = entry.getKey();
    		UserEntry user = entry.getValue();
    		if (userId != null && user != null) {
    			userCache.put(userId, user);
    		}
    	}
    	return true;
    }
    
    /**
     * Uses the caller's database handle and never consults or fills the map.
     */
    public static long findUserId(SQLiteDatabase database, String username) {
        return UserStore.getUserIdByName(database, username);
    }
    
    /**
     * Read-through lookup. For example, the first call for ID 42 misses, loads from the store and
     * caches the entry; a second call returns the same object without touching the store. A user
     * the store cannot find returns null and is not cached, so each later call for that ID queries
     * the store again.
     */
    public static UserEntry getUser(long userid) {
        UserEntry user = getCachedUser(userid);
        if (user == null) {
            user = UserStore.getUser(userid);
            if (user != null) {
                cacheUser(user);
            }
        }
        return user;
    }
    
    /**
     * The name and app key are resolved to an ID through the store on every call; only the entry
     * itself goes through the same read-through path as getUser.
     */
    public static UserEntry getUserByName(String username, String appKey) {
        long userId = queryUserId(username, appKey);
        UserEntry user = getCachedUser(userId);
        if (user == null) {
            user = UserStore.getUser(userId);
            if (user != null) {
                cacheUser(user);
            }
        }
        return user;
    }
    
    /**
     * The long is boxed to Long for the map lookup; an ID with no entry yields null.
     */
    private static UserEntry getCachedUser(long userid) {
        return userCache.get(userid);
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }
        return instance;
    }
    
    /**
     * Goes straight to the store; the map is neither read nor filled.
     */
    public static List<UserInfo> getAllUsers() {
        return UserStore.getAllUsers();
    }
    
    public static String[] getUserNameAndAppKey(long userId) {
        return UserStore.getUserNameAndAppKey(userId);
    }
    
    /**
     * This getter and the ones below read the store on each call, so they bypass the map and never
     * add to it.
     */
    public static int getNoDisturb(long userId) {
        return UserStore.getNoDisturb(userId);
    }
    
    public static int getFriendFlag(long userId) {
        return UserStore.isFriend(userId);
    }

    public static String getNoteText(long userId) {
        return UserStore.getNoteText(userId);
    }
    
    public static String getNotename(long userId) {
        return UserStore.getNotename(userId);
    }
    
    public static int getBlacklist(long userId) {
        return UserStore.getBlacklist(userId);
    }
    
    /**
     * A null collection returns null; otherwise the result keeps the input order. The
     * LinkedHashMap collapses duplicate IDs to their first position. The store is queried only
     * when at least one ID is missing from the map. Example: IDs [5, 7, 5] with only 5 cached
     * gives {5→e5, 7→null}. The null triggers fillUsersById, and the list becomes [e5, e7] if 7 is
     * found, or [e5] if not.
     */
    public static List<UserEntry> getUsers(Collection<Long> userIdList) {
        List<UserEntry> userList = null;
        if (userIdList != null) {
        	Map<Long, UserEntry> idToUserMap = new LinkedHashMap<Long, UserEntry>();
        	userList = new ArrayList<UserEntry>();
        	for (long userId : userIdList) {
        		UserEntry user = getCachedUser(userId);
        		idToUserMap.put(userId, user);
        	}
        	if (idToUserMap.containsValue(null)) {
        		// The store receives the map itself; cacheUsers then caches whichever non-null
        		// entries the map holds afterwards.
        		UserStore.fillUsersById(idToUserMap);
        		cacheUsers(idToUserMap);
        	}
            userList.addAll(idToUserMap.values());
            // Drops every null left for IDs that were neither cached nor found, so the list can be
            // shorter than the input.
            userList.removeAll(Collections.singleton(null));
        }
        return userList;
    }
    
    /**
     * A null map returns false. Otherwise every listed user gets the friend key (entry 5, as in
     * setFriendFlag) set to 1, plus the memo fields that are present, all inside one DbAccess
     * transaction. Returns true once runInTransaction returns.
     */
    public final boolean importContacts(final Map<Long, JsonModels.ContactInfoEntity> map) {
    	if (map == null) {
    		return false;
    	}
        final ContentValues contentValues = new ContentValues();
        contentValues.put(strings[5], 1);
        DbAccess.runInTransaction(new DbAccess.Transaction() {
            @Override
            public final Object execInTransaction(){
            	for (Map.Entry<Long, JsonModels.ContactInfoEntity> contact : map.entrySet()) {
            		long userId = contact.getKey();
            		JsonModels.ContactInfoEntity info = contact.getValue();
            		// fresh values per contact so that notes of one contact are not written to the next
            		ContentValues userValues = new ContentValues(contentValues);
            		// A null info or missing memo still marks the user as a friend; only the note
            		// keys are left out.
            		if (info != null && info.memo_name != null) {
            			userValues.put(transactionStrings[3], info.memo_name);	
            		}
            		if (info != null && info.memo_others != null) {
            			userValues.put(transactionStrings[2], info.memo_others);
            		}
            		// One row update per contact, issued inside the surrounding transaction.
            		UserStore.updateUser(userValues, userId);
            		// The cached entry, if present, is patched inside the transaction body, right
            		// after its own row.
            		UserEntry user = getCachedUser(userId);
            		if (user != null) {
	            		user.setFriend(true);
	            		if (info != null && info.memo_name != null) {
	            			user.setNotename(info.memo_name);
	            		}
	            		if (info != null && info.memo_others != null) {
	            			user.setNoteText(info.memo_others);
	            		}
            		}
            		// Logs each contact's ID together with the exact values written for it.
            		Logger.debug(transactionStrings[1], transactionStrings[0] + userId + transactionStrings[4] + userValues); 
            	}
                return null;
            }
        });
        return true;
    }
    
    /**
     * Always asks the store; resolved IDs are not cached.
     */
    public static long queryUserId(String username, String appKey) {
        return UserStore.getUserIdByNameAndAppKey(username, appKey);
    }
    
    /**
     * Writes the whole user to the store. A cached entry is refreshed with copyFrom, passing false
     * for the three flags that saveUsers fills from isBlacklist, isNoDisturb and isFriend. An
     * uncached user is not added to the map.
     */
    public static boolean saveUser(UserEntry user) {
    	if (user != null) {
    		UserStore.saveUser(user);
    		UserEntry cachedUser = getCachedUser(user.getUserID());
    		if (cachedUser != null) {
    			cachedUser.copyFrom(user, false, false, false);
    		}
    		return true;
    	}
        return false;
    }
    
    /**
     * The database write runs as one SaveUsersTransaction. Cached entries are refreshed only after
     * runInTransaction returns, with the same three flags passed on to copyFrom. A null element in
     * the list makes entry.getUserID() throw.
     */
    public static boolean saveUsers(List<UserEntry> userList, boolean isToConv, boolean isBlacklist, boolean isNoDisturb, boolean isFriend) {
    	if (userList != null) {
    		DbAccess.runInTransaction(new SaveUsersTransaction(userList, isToConv, isBlacklist, isNoDisturb, isFriend));
		    for (UserEntry entry : userList) {
		        UserEntry user = getCachedUser(entry.getUserID());
		        if (user != null) {
		            user.copyFrom(entry, isBlacklist, isNoDisturb, isFriend);
		        }
		    }
		    return true;
    	}
    	return false;
    }
    
    /**
     * The boolean is stored as 1 or 0 in both the database and the cached entry; always returns
     * true.
     */
    public static boolean setNoDisturb(long userId, boolean noDisturb) {
    	int flag = noDisturb ? 1 : 0;
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[7], flag);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
            user.setNoDisturb(flag);
        }
        return true;
    }
    
    /**
     * Same as setNoDisturb for many users in one updateUsers call; userIdList must not be null.
     */
    public static boolean setNoDisturbAll(Collection<Long> userIdList, boolean noDisturb) {
    	int flag = noDisturb ? 1 : 0;
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[7], flag);
        UserStore.updateUsers(userIdList, contentValues);
        for (long userId : userIdList) {
        	UserEntry user = getCachedUser(userId);
	        if (user != null) {
	            user.setNoDisturb(flag);
	        }
        }
        return true;
    }
    
    /**
     * The database gets 1 or 0, while the cached entry receives the boolean itself.
     */
    public static boolean setFriendFlag(long userId, boolean friend) {
    	int flag = friend ? 1 : 0;
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[5], flag);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setFriend(friend);
        }
        return true;
    }
    
    /**
     * Stores 1 or 0 under entry 8 of the table and mirrors it on the cached entry.
     */
    public static boolean setBlacklist(long userId, boolean blacklisted) {
    	int flag = blacklisted ? 1 : 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(strings[8], flag);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
            user.setBlacklist(flag);
        }
        return true;
    }
    
    /**
     * Bulk form of setBlacklist through a single updateUsers call; userIdList must not be null.
     */
    public static boolean setBlacklistAll(Collection<Long> userIdList, boolean blacklisted) {
    	int flag = blacklisted ? 1 : 0;
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[8], flag);
        UserStore.updateUsers(userIdList, contentValues);
        for (long userId : userIdList) {
        	UserEntry user = getCachedUser(userId);
        	if (user != null) {
        		user.setBlacklist(flag);
        	}
        }
        return true;
    }
    
    /**
     * The star value is stored exactly as given, with no range check.
     */
    public static boolean setStar(long userId, int star) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(strings[17], star);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setStar(star);
        }
        return true;
    }
    
    /**
     * Writes the address to the store, then to the cached entry if present.
     */
    public static boolean updateAddress(long userId, String address) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[11], address);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
            user.setAddress(address);
        }
        return true;
    }
    
    public static boolean updateAlias(long userId, String alias) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[1], alias);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setAvatar(alias);
        }
        return true;
    }
    
    /**
     * Writes the avatar to the store, then to the cached entry if present.
     */
    public static boolean updateAvatar(long userId, String avatar) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[9], avatar);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setAvatar(avatar);
        }
        return true;
    }
    
    /**
     * Gender is stored as the decimal string of its enum ordinal; the third constant, for example,
     * becomes "2". Reordering the Gender constants therefore changes what existing rows mean. A
     * null gender throws before anything is written.
     */
    public static boolean updateGender(long userId, UserInfo.Gender gender) {
    	String gender_int = String.valueOf(gender.ordinal());
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[10], gender_int);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setGender(gender);
        }
        return true;
    }
    
    /**
     * The same write-then-patch pattern as the setters above, this time for the memo name key at
     * entry 3.
     */
    public static boolean updateMemoName(long userId, String memoName) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[3], memoName);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setMemoName(memoName);
        }
        return true;
    }
    
    /**
     * Writes the nickname to the store, then to the cached entry if present.
     */
    public static boolean updateNickname(long userId, String nickname) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[0], nickname);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setNickname(nickname);
        }
        return true;
    }
    
    /**
     * Writes the note text under the same key that clearAllNotes resets (entry 2).
     */
    public static boolean updateNoteText(long userId, String noteText) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[2], noteText);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setNoteText(noteText);
        }
        return true;
    }
    
    /**
     * Writes the note name under the same key that clearAllNotes resets (entry 6).
     */
    public static boolean updateNotename(long userId, String notename) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[6], notename);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setNotename(notename);
        }
        return true;
    }
    
    /**
     * Writes the region to the store, then to the cached entry if present.
     */
    public static boolean updateRegion(long userId, String region) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[4], region);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setRegion(region);
        }
        return true;
    }
    
    /**
     * Writes the signature to the store, then to the cached entry if present.
     */
    public static boolean updateSignature(long userId, String signature) {
    	ContentValues contentValues = new ContentValues();
        contentValues.put(strings[15], signature);
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	user.setSignature(signature);
        }
        return true;
    }
    
    /**
     * Each map entry becomes one database value. Extras go through ExtrasCodec.encode; every other
     * value goes through String.valueOf, so a null value is stored as the text "null". updateMap
     * must not be null.
     */
    public static void updateUserInfo(long userId, Map<String, Object> updateMap) {
    	ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
        	String key = entry.getKey();
        	Object value = entry.getValue();
            if (key == UserInfo.Field.extras.toString()) {
                contentValues.put(key, ExtrasCodec.encode(value));
            } else {
                contentValues.put(key, String.valueOf(value));
            }
        }
        // The database write happens before any cast below, so a value of the wrong type throws
        // ClassCastException after the row has already changed.
        UserStore.updateUser(contentValues, userId);
        UserEntry user = getCachedUser(userId);
        if (user != null) {
        	// Only address, birthday, gender, region, nickname, signature and extras are mirrored
        	// on the cached entry; any other key reaches the database only.
        	if (updateMap.containsKey(UserInfo.Field.address.toString())) {
        		user.setAddress((String)updateMap.get(UserInfo.Field.address.toString()));
        	}
        	if (updateMap.containsKey(UserInfo.Field.birthday.toString())) {
        		user.setBirthday((String)updateMap.get(UserInfo.Field.birthday.toString()));
        	}
        	if (updateMap.containsKey(UserInfo.Field.gender.toString())) {
        		// The gender value must be an Integer here, unlike the String values expected for
        		// the other fields.
        		user.setGender(UserInfo.Gender.get((Integer)updateMap.get(UserInfo.Field.gender.toString())));
        	}
        	if (updateMap.containsKey(UserInfo.Field.region.toString())) {
        		user.setRegion((String)updateMap.get(UserInfo.Field.region.toString()));
        	}
        	if (updateMap.containsKey(UserInfo.Field.nickname.toString())) {
        		user.setNickname((String)updateMap.get(UserInfo.Field.nickname.toString()));
        	}
        	if (updateMap.containsKey(UserInfo.Field.signature.toString())) {
        		user.setSignature((String)updateMap.get(UserInfo.Field.signature.toString()));
        	}
        	if (updateMap.containsKey(UserInfo.Field.extras.toString())) {
        		// Extras must be a Map for this cast; the cached entry receives the same map
        		// object as the caller's.
        		user.setUserExtras((Map)updateMap.get(UserInfo.Field.extras.toString()));
        	}
        }
    }
    
    static {
        // Decodes the obfuscated string tables with a rotating five-value XOR mask
        String[] encoded = {
                "m#\001\032\003b'\007",
                "b<\003\005\014q",
                "m%\026\024\031f2\026",
                "n/\017\0362m+\017\024",
                "q/\005\030\002m",
                "j9\004\003\004f$\006",
                "m%\026\024\003b'\007",
                "m%\006\030\036w?\020\023",
                "a&\003\022\006o#\021\005",
                "b<\003\005\014q",
                "d/\014\025\010q",
                "b.\006\003\010p9",
                "a&\003\022\006o#\021\005M>jS",
                "v9\007\003\036",
                "j9\004\003\004f$\006QP#{",
                "p#\005\037\014w?\020\024",
                "m%\006\030\036w?\020\023M>jS",
                "p>\003\003"
        };
        // Filled in place so that strings can be assigned once and stays final.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // The do-while reads position 0 before testing the length, so every encoded entry must
            // be non-empty or toCharArray yields an empty array and the first access throws.
            do {
                int mask;
                // The mask repeats every five characters; character 7, for example, uses 7 % 5 =
                // 2, which selects 98.
                switch (position % 5) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                chars[position] = (char) (mask ^ chars[position]);
                position++;
            } while (position < chars.length);
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Created after the string table; Java class initialization runs this block before any
        // static method can reach the map, so it is never null in use.
        userCache = new ConcurrentHashMap<Long, UserEntry>();
        // Starts unset so that getInstance creates the object on first request.
        instance = null;

        String[] encodedTransaction = {
                "b:]94b!\023$8q:A90eo\023",
                "T&V?\026`6[(",
                "o:G(!d-G",
                "o:G(;`8V",
                "!#R! d&\011m"
        };
        // The second table uses its own five masks in the same do-while scheme, with the same
        // non-empty requirement.
        String[] decodedTransaction = new String[encodedTransaction.length];
        for (int index = 0; index < encodedTransaction.length; index++) {
            char[] chars = encodedTransaction[index].toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[position] = (char) (mask ^ chars[position]);
                position++;
            } while (position < chars.length);
            decodedTransaction[index] = new String(chars).intern();
        }
        // importContacts reads indices 0 to 4 of this five-entry table, so its length must not
        // shrink.
        transactionStrings = decodedTransaction;
    }
}
