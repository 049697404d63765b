package net.talterel.sdk.util;

import android.util.Base64;

/**
 * Base64エンコード
 */
public final class Adc64 {

    /**
     * Base64文字列に変換.
     *
     * @param data バイナリ
     * @return Base64文字列(改行なし)
     */
    public static String encode(final byte[] data) {
        // Produces no line breaks, so the text can sit inside a data URI.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
