/*
 * Read-only view of a user, with its gender and editable field kinds.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public interface UserInfo {
    enum Gender {
        unknown, male, female;

        /**
         * Maps a stored number to a gender by position; any value outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Gender get(int ordinal) {
            return values()[ordinal];
        }
    }

    enum Field {
        nickname, birthday, signature, gender, region, address, extras
    }

    String getUserName();

    String getAppKey();

    String getNickname();

    String getNotename();

    File getAvatarFile();
}
