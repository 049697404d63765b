/*
 * Sends a fire-and-forget GET to the controller's wall impression URL. doInBackground always
 * returns null and onPostExecute is empty, so success and failure alike only show up in the log,
 * and no state records that the impression was sent.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * ウォールのインプレッションURLへHttpGETを送信するタスクです。
 */
public final class AdcWallImpressionTask extends AsyncTask<Void, Void, String> {

    private AdcController ctlr = null;

    /**
     * コンストラクタ
     */
    public AdcWallImpressionTask(AdcController ctlr) {
        this.ctlr = ctlr;
    }

    @Override
    protected String doInBackground(Void... voids) {

        // The URL is read again when the request is built, and a null value skips the send
        // entirely.
        if (ctlr.getWallImpUrl() == null) {
            return null;
        }

        if (!AdcUtils.isNextworkConnected()) {
            return null;
        }

        // HTTPリクエスト実行
        HttpGet request = null;
        try {
            request = new AdcHttpGet(ctlr.getWallImpUrl(), ctlr
                    .getConfig());
        } catch (Exception e) {
            AdcLog.error("AdcWallImpressionTask init faild:", e);
            return null;
        }
        HttpClient http = new AdcHttpClient(AdcConstants.IMPRESSION_REQUEST_TIMEOUT_SECONDS);

        try {
            AdcLog.verbose("AdcWallImpressionTask try send...");
            HttpResponse res = http.execute(request);
            int code = res.getStatusLine().getStatusCode();
            // A status other than 200 is only logged; there is no retry and no state change.
            if (code != HttpStatus.SC_OK) {
                AdcLog
                        .error("AdcWallImpressionTask faild. HTTP Status code:"
                                + code);
            }
        } catch (Exception ex) {
            AdcLog.error("AdcWallImpressionTask faild:", ex);
        } finally {
            http.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String str) {
    }
}
