/*
 * Builds SQL where-clause text and parses numbers without throwing.
 */
package cn.jpush.im.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NumberUtil {
    /** "a = ? AND b = ?" for the given columns. */
    public static String buildAndClause(String[] columns) {
        List<String> parts = new ArrayList<>();
        for (String column : columns) {
            parts.add(column + " = ?");
        }
        // Two columns give "a = ? AND b = ?", so the caller supplies one argument per column in
        // that order; an empty array gives "".
        return TextUtils.join(" AND ", parts);
    }

    /** "column IN (1,2,3)", the ids written as numbers; "" for no ids. */
    public static String buildInClause(String column, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        // Ids go into the SQL as numbers; for example, column "uid" with ids 1 and 2 gives "uid IN
        // (1,2)".
        return column + " IN (" + TextUtils.join(",", ids) + ")";
    }

    public static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
