/*
 * Fetches an image off the UI thread and stores its bytes in the process-wide ImageCache under its
 * URL. It then shows the decoded bitmap in the view, when one was given.
 */
package net.talterel.sdk.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.ImageCache;

/**
 * 画像をダウンロードしてキャッシュし、ImageView に表示するタスクです。
 */
public final class AdcImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    /** The view may be null when the image is only cached in advance. */
    private ImageView imageView = null;

    /**
     * コンストラクタ
     *
     * @param imageView 表示先(nullならキャッシュのみ)
     */
    public AdcImageDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL is used; a non-200 answer stores null, which getImage reads as
            // not cached.
            ImageCache.setImage(urls[0], AdcHttpClient.getImageByte(urls[0]));
        } catch (Exception e) {
            AdcLog.error("AdcImageDownloadTask faild:", e);
            return null;
        }
        // Decodes from the cache; bytes that don't decode give null.
        return ImageCache.getImage(urls[0]);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (imageView != null && image != null) {
            imageView.setImageBitmap(image);
        }
    }
}
