package net.talterel.sdk.util;

/**
 * 文字列ユーティリティ
 */
public final class StringUtils {

    /**
     * 空文字判定.
     *
     * @param str 文字列
     * @return true:nullまたは空文字
     */
    public static boolean isEmpty(final String str) {
        // A string of spaces only counts as not empty.
        return str == null || str.length() == 0;
    }
}
