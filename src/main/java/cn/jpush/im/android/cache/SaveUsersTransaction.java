/*
 * Saves a batch of user entries as one DbAccess.Transaction. The constructor captures the list and
 * four flags, and execInTransaction passes each entry with those same flags to
 * UserStore.saveUserInfo, logging once before and once after the loop. The flags choose which
 * optional columns an update of an existing row writes, and whether that update is mirrored into
 * the conversation cache. Each per-user result is ignored and the method returns null.
 */
package cn.jpush.im.android.cache;

import cn.jpush.im.android.impl.UserEntry;
import cn.jpush.im.android.utils.Logger;

import java.util.List;

final class SaveUsersTransaction implements DbAccess.Transaction {
    /**
     * Log strings, filled once by the static block below; index 1 and 2 are logged before the
     * loop, 1 and 0 after it.
     */
    private static final String[] strings;

    static {
        // Turns the three entries of encodedTable into the array slot with the same index and
        // stops after index 2, so both arrays must keep exactly three entries.
        String[] decoded = new String[3];
        String[] encodedTable = {
                "\\/\032<\014\011/\0368\032M",
                "z=\011+*Z9\015=+[=\021=\036J(\026!\021",
                "Z=\011'\021N|\012=\032[/"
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
                // For pos 0 to 4 the keys are 41, 92, 127, 78 and 127, and then the pattern
                // repeats; the sixth character (pos 5) uses 41 again.
                switch (pos % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 127;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
                pos++;
            } while (pos < length);
            // Interning makes equal results share one String instance.
            decoded[index] = new String(chars).intern();
            if (index == 2) {
                break;
            }
            index++;
            encoded = encodedTable[index];
        }
        strings = decoded;
    }

    /**
     * The entries to save, in order; must be non-null or the loop throws.
     */
    final List<UserEntry> users;
    /**
     * Passed through to saveUserInfo, where it only affects updates of existing rows; new rows are
     * always synced.
     */
    final boolean isToConv;
    final boolean isBlacklist;
    final boolean isNoDisturb;
    final boolean isFriend;

    SaveUsersTransaction(List<UserEntry> users, boolean isToConv, boolean isBlacklist, boolean isNoDisturb, boolean isFriend) {
        this.users = users;
        this.isToConv = isToConv;
        this.isBlacklist = isBlacklist;
        this.isNoDisturb = isNoDisturb;
        this.isFriend = isFriend;
    }

    @Override
    public Object execInTransaction() {
        Logger.debug(strings[1], strings[2]);
        // An empty list only produces the two log lines, and a failed save of one entry does not
        // stop the rest.
        for (UserEntry user : this.users) {
            UserStore.saveUserInfo(user, this.isToConv, this.isBlacklist, this.isNoDisturb, this.isFriend);
        }
        Logger.debug(strings[1], strings[0]);
        return null;
    }
}
