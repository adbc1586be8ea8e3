/*
 * Deletes an avatar file by path and reports whether the file was removed.
 */
package cn.jpush.im.android.cache;

import java.io.File;

public final class AvatarCache {
    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
