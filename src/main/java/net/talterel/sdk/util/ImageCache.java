package net.talterel.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * ダウンロード済み画像のキャッシュ(プロセス内で共有)
 */
public final class ImageCache {

    /** URLごとの画像バイナリ */
    private static final Map<String, byte[]> cache = new HashMap<String, byte[]>();

    /**
     * キャッシュ済み画像の取得.
     *
     * @param url 画像URL
     * @return ビットマップ(未キャッシュ時はnull)
     */
    public static Bitmap getImage(final String url) {
        // A null entry and an unknown URL both give null. The bitmap is decoded anew on every
        // call, outside the lock.
        byte[] data = getImageByte(url);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * キャッシュ済み画像バイナリの取得.
     *
     * @param url 画像URL
     * @return 画像バイナリ(未キャッシュ時はnull)
     */
    public static synchronized byte[] getImageByte(final String url) {
        return cache.get(url);
    }

    /**
     * 画像バイナリのキャッシュ.
     *
     * @param url 画像URL
     * @param data 画像バイナリ
     */
    public static synchronized void setImage(final String url, final byte[] data) {
        // Replaces any earlier entry. Nothing in this class removes entries.
        cache.put(url, data);
    }
}
