/*
 * Stores and reads user rows in a single table through DbAccess, and keeps the single-chat
 * conversation cache in line with them. Each entry point first asks ConfigChecker whether its
 * operation is enabled, and returns a neutral value (0, false, null or empty) without touching the
 * table when it is not. Writes come in a blocking form (saveUserInfo) and in Task-based forms
 * (saveUser, updateUser, updateUsers, insertUser, updateUserInfo). After a successful write,
 * syncUserConversation pushes the title, avatar and written values to ConversationCache and
 * notifies user-change listeners. Reads map rows to UserEntry through cursorToUser, and the
 * helpers that take a whole cursor close it.
 */
package cn.jpush.im.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.UnreadCounter;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.CallbackUtil;
import cn.jpush.im.android.utils.ConfigChecker;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserStore {
    /**
     * Table, column, SQL-fragment and log strings, filled once by the static block; every member
     * refers to them only by index, so the order of encodedTable must not change.
     */
    private static final String[] strings;

    static {
        // Turns the 43 entries of encodedTable into the array slot with the same index and stops
        // after index 42; adding an entry means raising both the array size and that bound.
        String[] decoded = new String[43];
        String[] encodedTable = {
                "\\d,\003",
                "\011*iNT",
                "\011*iNI\0354i",
                "\011)h]S\031\014\177YU",
                "\035)|WB\005",
                "\0110h",
                "\033<x}K\020\014\177YU\017",
                "\0110h\034\031\\i",
                "\0365m_L\0200\177H",
                "/\034@yd(yOsr2\015$\026\016\\\030_\034D\023,bH\007:\013Cq\007\011*iNT\\\016Dyu9y",
                "\0178zYr\017<~uI\03266\034S\024<,IT\031+,UT\\7yPK",
                ")*iNt\0106~Y",
                "\015,iN^)*iN",
                "\0226xYI\0354i",
                "\0226hUT\010,~^",
                "\0320bXr\017<~uC",
                "\033<xiT\031+EXe\005\027mQB=7h}W\014\022iE",
                "\0220oWI\0354i",
                "\025*jNN\0317h",
                "\021-eQB",
                "\035=hNB\017*",
                "\021<aSx\0228aY",
                "\017-mN",
                "\0170kRF\010,~Y",
                "\035/mHF\016",
                "\016<kUH\022",
                "\033<bXB\016",
                "\0226xYS\031!x",
                "\0360~HO\0308u",
                "\0226,IT\031+,UC\017yxS\007\0320`P",
                "\0320`Pr\017<~Oe\005\020h",
                "/\034@yd(y&\034a.\026A\034R\017<~O\007+\021Inb\\",
                "\0226,MR\031+u\034A\023+,HO\031yyOB\016*",
                "\0100xPB\\?~SJ\\-dY\007\0226xY\007\0228aY",
                "\0376bJB\016*mHN\0237,HN\0105i\006\007",
                "\0100xPB\\?~SJ\\-dY\007\0220oWI\0354i",
                "\0100xPB\\?~SJ\\-dY\007\017-cNB\030ybUD\0277mQB",
                "\0376bJB\016*mHN\0237,]Q\035-mN\035\\",
                "\033<xiT\031+B]J\031\030bXf\014)GY^",
                "\0376yRS",
                "\0178zYr\017<~\006\007\0101i\034R\017<~\034N\017ybIK\020",
                "\011)h]S\031\030|Ll\031 ",
                "\0226,IT\031+,RF\021<,HH\\,|XF\010<,HO\031ymLW\\2iE\007\023?"
        };
        String encoded = encodedTable[0];
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XOR-ed with a five-step rotating key
            do {
                int key;
                // Keys for pos % 5 equal to 0 through 4 are 124, 89, 12, 60 and 39; in a
                // 7-character entry the last two characters reuse 124 and 89.
                switch (pos % 5) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
                pos++;
            } while (pos < length);
            decoded[index] = new String(chars).intern();
            if (index == 42) {
                break;
            }
            index++;
            encoded = encodedTable[index];
        }
        strings = decoded;
    }

    /**
     * Takes the caller's database instead of DbAccess and returns the id column of the first row
     * whose name column matches. It returns 0 when the check is off, the cursor is null or nothing
     * matches, so a 0 cannot tell "disabled" from "not found".
     */
    static long getUserIdByName(SQLiteDatabase db, String username) {
        if (!ConfigChecker.isEnabled(UserStore.strings[15])) {
            return 0L;
        }
        long userId = 0;
        Cursor rst = db.query(UserStore.strings[1], new String[]{UserStore.strings[5]}, NumberUtil.buildAndClause(new String[]{UserStore.strings[2]}), new String[]{username}, null, null, null);
        if (rst != null && rst.getCount() > 0) {
            try {
                // Only the first matching row is read, even if several rows share the name.
                if (rst.moveToNext()) {
                    userId = rst.getLong(rst.getColumnIndex(UserStore.strings[5]));
                }
            } finally {
                rst.close();
            }
        } else if (rst != null) {
            rst.close();
        }
        return userId;
    }

    /**
     * Same lookup as above, but through DbAccess and matching both the name and the app-key
     * columns; readLongColumn closes the cursor.
     */
    static long getUserIdByNameAndAppKey(String userName, String appkey) {
        if (!ConfigChecker.isEnabled(strings[16])) {
            return 0L;
        }
        Cursor cursor = DbAccess.query(strings[1], new String[]{strings[5]}, NumberUtil.buildAndClause(new String[]{strings[2], strings[4]}), new String[]{userName, appkey}, null, null);
        return readLongColumn(cursor);
    }

    /**
     * Updates the row with this id asynchronously. On success, the UserEntry for the id is taken
     * from UserCache and synced with the same values. With the update check off, it yields false
     * without a write.
     */
    static Task<Boolean> updateUser(final ContentValues values, final long userId) {
        if (!ConfigChecker.isEnabled(strings[3])) {
            return Task.forResult(false);
        }
        Task<Boolean> task = DbAccess.updateAsync(strings[1], values, NumberUtil.buildAndClause(new String[]{strings[5]}), new String[]{String.valueOf(userId)});
        return task.continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> updateTask) throws Exception {
                boolean success = updateTask.getResult();
                if (success) {
                    // If UserCache.getUser returns null, syncUserConversation returns at once: the
                    // row is updated, but no conversation sync or notification happens.
                    UserEntry user = UserCache.getUser(userId);
                    UserStore.syncUserConversation(user, values);
                }
                return success;
            }
        });
    }

    /**
     * Upsert in Task form. A null user logs an error and yields false. The existence check counts
     * rows matching name and app key. When the query check is off, the user is treated as absent
     * and inserted. An existing row is updated with every optional column group and with
     * conversation sync. Otherwise, a new row id above 0 counts as success.
     */
    public static Task<Boolean> saveUser(final UserEntry user) {
        if (user == null) {
            Logger.error(strings[11], strings[40]);
            return Task.forResult(false);
        }
        // applyGender calls equals on the gender text, so the entry needs non-null gender text
        // before the values are built.
        applyGender(user);
        final String username = user.getUserName();
        final String appkey = user.getAppKey();
        Task<Boolean> existsTask;
        if (!ConfigChecker.isEnabled(strings[12])) {
            existsTask = Task.forResult(false);
        } else {
            // The AND clause over the name and app-key columns is appended to the SQL prefix in
            // strings[9]. hasCountRow then reads the count from column strings[39].
            String sql = strings[9] + NumberUtil.buildAndClause(new String[]{strings[2], strings[4]});
            String[] selectionArgs = {username, appkey};
            existsTask = DbAccess.rawQueryAsync(sql, selectionArgs).continueWith(new Continuation<Cursor, Boolean>() {
                @Override
                public Boolean then(Task<Cursor> task) throws Exception {
                    return UserStore.hasCountRow(task.getResult());
                }
            });
        }
        // update the stored row if the user is already known, otherwise insert it
        return existsTask.continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                if (task.getResult()) {
                    // All four flags are true: blacklist, no-disturb and friend columns are
                    // written, and the conversation is synced on success.
                    return UserStore.updateUserInfo(user, true, true, true, true);
                }
                return UserStore.insertUser(user).continueWith(new Continuation<Long, Boolean>() {
                    @Override
                    public Boolean then(Task<Long> insertTask) throws Exception {
                        // A returned row id of 0 or below is reported as failure.
                        return insertTask.getResult() > 0;
                    }
                });
            }
        });
    }

    /**
     * Applies one set of values to every row whose id is in userIds, through an IN clause. A null
     * or empty collection returns false before any query. On success, each id is looked up in
     * UserCache and synced; ids not found there are dropped by syncUserConversation's null check.
     */
    static Task<Boolean> updateUsers(final Collection<Long> userIds, final ContentValues values) {
        if (!ConfigChecker.isEnabled(strings[3]) || userIds == null || userIds.isEmpty()) {
            return Task.forResult(false);
        }
        String whereClause = NumberUtil.buildInClause(strings[5], userIds);
        // No selection arguments are passed, because the ids are written into the clause itself.
        Task<Boolean> task = DbAccess.updateAsync(strings[1], values, whereClause, null);
        return task.continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> updateTask) throws Exception {
                if (updateTask.getResult()) {
                    for (long userId : userIds) {
                        UserEntry user = UserCache.getUser(userId);
                        UserStore.syncUserConversation(user, values);
                    }
                }
                return updateTask.getResult();
            }
        });
    }

    /**
     * Reads the row with this id. If several rows match, cursorToLastUser keeps the last one.
     * Returns null when the query check is off or no row matches.
     */
    protected static UserEntry getUser(long userId) {
        UserEntry user = null;
        String selection = NumberUtil.buildAndClause(new String[]{strings[5]});
        String[] selectionArgs = {String.valueOf(userId)};
        if (ConfigChecker.isEnabled(strings[12])) {
            user = cursorToLastUser(DbAccess.query(strings[1], null, selection, selectionArgs, null, null));
        }
        return user;
    }

    /**
     * Returns null, not an empty list, when the check is off. Otherwise it returns a list, which
     * is empty when no row matches the fixed selection in strings[7].
     */
    static List<UserInfo> getAllUsers() {
        List<UserInfo> list = null;
        String selection = strings[7];
        if (ConfigChecker.isEnabled(strings[6])) {
            list = cursorToUserList(DbAccess.query(strings[1], null, selection, null, null, null));
        }
        return list;
    }

    /**
     * Fills the given map in place: for the ids that are its keys, the rows found replace the
     * values under their stored id, and keys with no row keep their old values. When buildInClause
     * returns an empty string, the method only logs and runs no query.
     */
    static void fillUsersById(Map<Long, UserEntry> users) {
        if (!ConfigChecker.isEnabled(strings[30])) {
            return;
        }
        Set<Long> userIdSet = users.keySet();
        String filterInClause = NumberUtil.buildInClause(strings[5], userIdSet);
        String sql = null;
        if (TextUtils.isEmpty(filterInClause)) {
            Logger.debug(strings[11], strings[29]);
        } else {
            sql = strings[31] + filterInClause;
        }
        if (sql == null) {
            Logger.warn(strings[11], strings[32]);
        } else {
            Cursor rst = DbAccess.rawQuery(sql, (String[]) null);
            readUsersInto(rst, users);
        }
    }

    /**
     * Puts each row under its user id, so a later row with the same id overwrites an earlier one;
     * any non-null cursor is closed.
     */
    private static void readUsersInto(Cursor result, Map<Long, UserEntry> users) {
        if (result == null || result.getCount() <= 0) {
            if (result != null) {
                result.close();
            }
        } else {
            try {
                while (result.moveToNext()) {
                    UserEntry user = cursorToUser(result);
                    users.put(user.getUserID(), user);
                }
            } finally {
                result.close();
            }
        }
    }

    /**
     * Blocking upsert called by SaveUsersTransaction inside a transaction. For an existing row,
     * the three flags choose the optional column groups and isToConv chooses whether to sync on
     * success. A new row is always written with every group, and synced when its id is above 0.
     * Returns false for a null user, a disabled update or a failed write.
     */
    static boolean saveUserInfo(UserEntry user, boolean isToConv, boolean isBlacklist, boolean isNoDisturb, boolean isFriend) {
        boolean success = false;
        if (user == null) {
            Logger.error(strings[11], strings[10]);
            return false;
        }
        applyGender(user);
        final String username = user.getUserName();
        final String appkey = user.getAppKey();
        boolean exists = false;
        if (ConfigChecker.isEnabled(strings[12])) {
            String sql = strings[9] + NumberUtil.buildAndClause(new String[]{strings[2], strings[4]});
            String[] selectionArgs = {username, appkey};
            // With the query check off, exists stays false and the user is inserted even if a row
            // already exists.
            exists = hasCountRow(DbAccess.rawQuery(sql, selectionArgs));
        }
        if (exists) {
            if (!ConfigChecker.isEnabled(strings[3]) || user == null) {
                success = false;
            } else {
                ContentValues values = buildContentValues(user, isBlacklist, isNoDisturb, isFriend);
                success = DbAccess.update(strings[1], values, NumberUtil.buildAndClause(new String[]{strings[2], strings[4]}), new String[]{user.getUserName(), user.getAppKey()});
                if (success && isToConv) {
                    syncUserConversation(user, values);
                }
            }
        } else {
            // Inserts ignore the caller's flags, so a fresh row always gets the blacklist,
            // no-disturb and friend columns from the entry.
            ContentValues values = buildContentValues(user, true, true, true);
            long newId = DbAccess.insert(strings[1], values);
            if (newId > 0) {
                syncUserConversation(user, values);
            }
            if (newId > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Reads the count column from every row and keeps the last value. For example, a single row
     * holding 2 gives true, while a null or empty cursor gives false. Any non-null cursor is
     * closed.
     */
    private static boolean hasCountRow(Cursor result) {
        int count = 0;
        if (result != null && result.getCount() > 0) {
            try {
                while (result.moveToNext()) {
                    count = result.getInt(result.getColumnIndex(strings[39]));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return count > 0;
    }

    /**
     * Inserts with every column group. When the returned id is above 0, it syncs the conversation.
     * It then passes the insert task on unchanged, so callers still receive the new id.
     */
    protected static Task<Long> insertUser(final UserEntry user) {
        final ContentValues values = buildContentValues(user, true, true, true);
        Task<Long> task = DbAccess.insertAsync(strings[1], values);
        return task.continueWithTask(new Continuation<Long, Task<Long>>() {
            @Override
            public Task<Long> then(Task<Long> insertTask) throws Exception {
                long newId = insertTask.getResult();
                if (newId > 0) {
                    UserStore.syncUserConversation(user, values);
                }
                return insertTask;
            }
        });
    }

    /**
     * Updates the row matched by name and app key, writing only the optional groups whose flags
     * are true. Sync happens only when the update succeeds and isToConv is set.
     */
    protected static Task<Boolean> updateUserInfo(final UserEntry user, final boolean isToConv, boolean isBlacklist, boolean isNoDisturb, boolean isFriend) {
        if (!ConfigChecker.isEnabled(strings[3]) || user == null) {
            return Task.forResult(false);
        }
        final ContentValues values = buildContentValues(user, isBlacklist, isNoDisturb, isFriend);
        Task<Boolean> task = DbAccess.updateAsync(strings[1], values, NumberUtil.buildAndClause(new String[]{strings[2], strings[4]}), new String[]{user.getUserName(), user.getAppKey()});
        return task.continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> updateTask) throws Exception {
                boolean success = updateTask.getResult();
                if (success && isToConv) {
                    UserStore.syncUserConversation(user, values);
                }
                return success;
            }
        });
    }

    /**
     * The thirteen base columns are always put. The blacklist and no-disturb flags each add one
     * column, and the friend flag adds three: the friend value as 1 or 0, the note name and the
     * note text. On update, a left-out group keeps its stored values. syncUserConversation reads
     * strings[17], strings[13] and strings[14] from this map, so the flags also shape what it
     * does.
     */
    private static ContentValues buildContentValues(UserEntry user, boolean isBlacklist, boolean isNoDisturb, boolean isFriend) {
        ContentValues values = new ContentValues();
        values.put(strings[5], user.getUserID());
        values.put(strings[2], user.getUserName());
        values.put(strings[17], user.getNickname());
        values.put(strings[23], user.getSignature());
        values.put(strings[26], user.getGenderText());
        values.put(strings[28], user.getBirthday());
        values.put(strings[25], user.getRegion());
        values.put(strings[24], user.getAvatar());
        values.put(strings[4], user.getAppKey());
        values.put(strings[22], user.getStar());
        values.put(strings[20], user.getAddress());
        values.put(strings[19], user.getmTime());
        values.put(strings[21], user.getMemoName());
        if (isBlacklist) {
            values.put(strings[8], user.getBlacklist());
        }
        if (isNoDisturb) {
            values.put(strings[14], user.getNoDisturb());
        }
        if (isFriend) {
            values.put(strings[18], user.isFriend() ? 1 : 0);
            values.put(strings[13], user.getNotename());
            values.put(strings[27], user.getNoteText());
        }
        return values;
    }

    /**
     * Maps the cursor's current row to a new UserEntry without moving or closing the cursor;
     * callers own iteration and closing. Friend is true only when the stored value is exactly 1.
     */
    private static UserEntry cursorToUser(Cursor result) {
        if (result == null) {
            return null;
        }
        UserEntry userEntry = new UserEntry();
        userEntry.setUserID(result.getLong(result.getColumnIndex(strings[5])));
        userEntry.setUserName(result.getString(result.getColumnIndex(strings[2])));
        userEntry.setNickname(result.getString(result.getColumnIndex(strings[17])));
        userEntry.setNotename(result.getString(result.getColumnIndex(strings[13])));
        userEntry.setNoteText(result.getString(result.getColumnIndex(strings[27])));
        userEntry.setSignature(result.getString(result.getColumnIndex(strings[23])));
        userEntry.setBirthday(result.getString(result.getColumnIndex(strings[28])));
        userEntry.setRegion(result.getString(result.getColumnIndex(strings[25])));
        userEntry.setAddress(result.getString(result.getColumnIndex(strings[20])));
        userEntry.setStar(result.getInt(result.getColumnIndex(strings[22])));
        userEntry.setBlacklist(result.getInt(result.getColumnIndex(strings[8])));
        userEntry.setNoDisturb(result.getInt(result.getColumnIndex(strings[14])));
        String genderStr = result.getString(result.getColumnIndex(strings[26]));
        userEntry.setFriend(result.getInt(result.getColumnIndex(strings[18])) == 1);
        userEntry.setMemoName(result.getString(result.getColumnIndex(strings[21])));
        userEntry.setGenderText(genderStr);
        // The gender text must be set before applyGender reads it.
        applyGender(userEntry);
        userEntry.setAvatar(result.getString(result.getColumnIndex(strings[24])));
        userEntry.setmTime(result.getInt(result.getColumnIndex(strings[19])));
        final String appkey = result.getString(result.getColumnIndex(strings[4]));
        if (TextUtils.isEmpty(appkey)) {
            // rows stored without an app key get the current one, in memory and in the table
            userEntry.setAppKey(JCoreInterface.getAppKey());
            final String username = userEntry.getUserName();
            if (!ConfigChecker.isEnabled(strings[41])) {
                Task.forResult(false);
            } else if (username == null) {
                Logger.info(strings[11], strings[42]);
                Task.forResult(false);
            } else {
                ContentValues values = new ContentValues();
                values.put(strings[4], JCoreInterface.getAppKey());
                // This table write is started but not awaited, so the returned entry carries the
                // current app key before the stored row does.
                DbAccess.updateAsync(strings[1], values, NumberUtil.buildAndClause(new String[]{strings[5]}), new String[]{String.valueOf(userEntry.getUserID())});
            }
        } else {
            userEntry.setAppKey(appkey);
        }
        return userEntry;
    }

    /**
     * Maps gender text "" to unknown, "1" to male and "2" to female. Any other text leaves the
     * entry's gender as it was.
     */
    private static void applyGender(UserEntry user) {
        String genderStr = user.getGenderText();
        if (genderStr.equals("")) {
            user.setGender(UserInfo.Gender.unknown);
        } else if (genderStr.equals("1")) {
            user.setGender(UserInfo.Gender.male);
        } else if (genderStr.equals("2")) {
            user.setGender(UserInfo.Gender.female);
        }
    }

    /**
     * Returns an empty list, never null, for a null or empty cursor, and closes any non-null
     * cursor.
     */
    private static List<UserInfo> cursorToUserList(Cursor result) {
        List<UserInfo> userList = new ArrayList<>();
        if (result != null && result.getCount() > 0) {
            try {
                while (result.moveToNext()) {
                    userList.add(cursorToUser(result));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return userList;
    }

    /**
     * Must run after the write it reports, because its fallback lookups read the stored row. The
     * conversation title is chosen by priority: a non-empty note name (strings[13]) in the values
     * wins. Otherwise a non-empty nickname is used, but only if the stored note name is empty.
     * Otherwise, when the note name was written empty, the stored nickname is used. A null user
     * does nothing.
     */
    private static void syncUserConversation(UserEntry user, ContentValues values) {
        if (user == null) {
            return;
        }
        String username = user.getUserName();
        String appkey = user.getAppKey();
        long userId = user.getUserID();
        String title = null;
        String nickname = values.getAsString(strings[17]);
        String memo = values.getAsString(strings[13]);
        boolean updateTitle = false;
        if (!TextUtils.isEmpty(memo)) {
            Logger.debug(strings[11], strings[33]);
            updateTitle = true;
            title = memo;
        } else if (!TextUtils.isEmpty(nickname)) {
            // For example, if the values hold nickname "A" and no note name, but the row already
            // has note name "B", the title is left unchanged because the stored note name takes
            // priority.
            if (TextUtils.isEmpty(queryStringColumn(strings[5], new String[]{String.valueOf(userId)}, strings[13]))) {
                updateTitle = true;
                title = nickname;
                Logger.debug(strings[11], strings[35]);
            }
        } else if (memo != null) {
            String nickFromDb = queryStringColumn(strings[5], new String[]{String.valueOf(userId)}, strings[17]);
            if (!TextUtils.isEmpty(nickFromDb)) {
                updateTitle = true;
                Logger.debug(strings[11], strings[36]);
                title = nickFromDb;
            }
        }
        if (updateTitle) {
            Logger.debug(strings[11], strings[34] + title);
            ConversationCache.getInstance().updateTitle(ConversationType.single, username, appkey, title);
        }
        if (user.getAvatarFile() != null) {
            Logger.debug(strings[11], strings[37] + user.getAvatarFile());
            ConversationCache.getInstance().updateAvatar(ConversationType.single, username, appkey, user.getAvatarFile().getAbsolutePath());
        }
        ConversationCache.getInstance().updateSingleInfo(username, appkey, values);
        // Only writes that included the no-disturb column refresh the unread count.
        if (values.containsKey(strings[14])) {
            UnreadCounter.refreshUnreadCount();
        }
        CallbackUtil.notifyUserChanged(username, appkey, userId);
    }

    /**
     * Returns null when the check is off. Otherwise it returns a two-slot array of name and app
     * key, whose slots stay null when no row matches.
     */
    static String[] getUserNameAndAppKey(long userId) {
        String[] info = null;
        if (ConfigChecker.isEnabled(strings[38])) {
            String[] columns = {strings[2], strings[4]};
            String selection = NumberUtil.buildAndClause(new String[]{strings[5]});
            String[] selectionArgs = {String.valueOf(userId)};
            Cursor result = DbAccess.query(strings[1], columns, selection, selectionArgs, null, null);
            info = cursorToNameAndAppKey(result);
        }
        return info;
    }

    /**
     * These single-column reads return 0 when no row matches, so 0 also means "not stored".
     */
    static int getBlacklist(long userId) {
        return queryInt(strings[5], new String[]{String.valueOf(userId)}, strings[8]);
    }

    static int getNoDisturb(long userId) {
        return queryInt(strings[5], new String[]{String.valueOf(userId)}, strings[14]);
    }

    /**
     * Returns the raw stored int rather than a boolean; buildContentValues writes 1 for a friend
     * and 0 otherwise.
     */
    static int isFriend(long userId) {
        return queryInt(strings[5], new String[]{String.valueOf(userId)}, strings[18]);
    }

    /**
     * Returns "" when no row matches; Cursor.getString gives null when the stored value is SQL
     * NULL.
     */
    static String getNotename(long userId) {
        return queryStringColumn(strings[5], new String[]{String.valueOf(userId)}, strings[13]);
    }

    static String getNoteText(long userId) {
        return queryStringColumn(strings[5], new String[]{String.valueOf(userId)}, strings[27]);
    }

    /**
     * Builds the selection by appending strings[0] to the given column name, then reads
     * targetColumn from the first row. Unlike the methods above, it does no ConfigChecker check.
     */
    private static int queryInt(String selection, String[] selectionArgs, String targetColumn) {
        String sql = selection + strings[0];
        String[] columns = {targetColumn};
        Cursor result = DbAccess.query(strings[1], columns, sql, selectionArgs, null, null);
        return readIntColumn(result, targetColumn);
    }

    private static String queryStringColumn(String selection, String[] selectionArgs, String targetColumn) {
        String sql = selection + strings[0];
        String[] columns = {targetColumn};
        Cursor result = DbAccess.query(strings[1], columns, sql, selectionArgs, null, null);
        return readStringColumn(result, targetColumn);
    }

    /**
     * Reads only the first row; yields 0 for a null or empty cursor and closes any non-null
     * cursor.
     */
    private static int readIntColumn(Cursor result, String targetColumn) {
        int rst = 0;
        if (result != null && result.getCount() > 0) {
            try {
                if (result.moveToNext()) {
                    rst = result.getInt(result.getColumnIndex(targetColumn));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return rst;
    }

    /**
     * Reads only the first row; yields "" for a null or empty cursor and closes any non-null
     * cursor.
     */
    private static String readStringColumn(Cursor result, String targetColumn) {
        String rst = "";
        if (result != null && result.getCount() > 0) {
            try {
                if (result.moveToNext()) {
                    rst = result.getString(result.getColumnIndex(targetColumn));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return rst;
    }

    /**
     * Slot 0 holds the name and slot 1 the app key from the first row; both stay null for a null
     * or empty cursor.
     */
    private static String[] cursorToNameAndAppKey(Cursor result) {
        String[] user = new String[2];
        if (result != null && result.getCount() > 0) {
            try {
                if (result.moveToNext()) {
                    user[0] = result.getString(result.getColumnIndex(strings[2]));
                    user[1] = result.getString(result.getColumnIndex(strings[4]));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return user;
    }

    /**
     * Always reads the id column strings[5], so the query must include that column.
     */
    private static long readLongColumn(Cursor result) {
        long userId = 0;
        if (result != null && result.getCount() > 0) {
            try {
                if (result.moveToNext()) {
                    userId = result.getLong(result.getColumnIndex(strings[5]));
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return userId;
    }

    /**
     * Walks every row and keeps only the last one mapped; returns null for a null or empty cursor
     * and closes any non-null cursor.
     */
    private static UserEntry cursorToLastUser(Cursor result) {
        UserEntry user = null;
        if (result != null && result.getCount() > 0) {
            try {
                while (result.moveToNext()) {
                    user = cursorToUser(result);
                }
            } finally {
                result.close();
            }
        } else if (result != null) {
            result.close();
        }
        return user;
    }
}
