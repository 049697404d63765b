/*
 * Counts an ad impression with a GET to the ad's impression URL, unless that ad is already flagged
 * as sent. On HTTP 200 the background step returns the ad's article id. The UI thread then marks
 * the first entry in the controller's ad list with that id as sent. Any failure returns null and
 * leaves every flag unchanged.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 広告がインプレッションされたときに HttpGETしてインプレッションカウントするタスクです。
 */
public final class AdcImpressionTask extends AsyncTask<AdcAdData, Void, String> {

    private AdcController ctlr = null;

    /**
     * コンストラクタ
     */
    public AdcImpressionTask(AdcController ctlr) {
        this.ctlr = ctlr;
    }

    @Override
    protected String doInBackground(AdcAdData... ads) {
        if (ads == null || ads.length == 0) {
            return null;
        }

        if (!AdcUtils.isNextworkConnected()) {
            return null;
        }
        // すでに送信済み
        if (ads[0].isImpSend()) {
            return null;
        }

        // HTTPリクエスト実行
        HttpGet request = null;
        try {
            // AdcHttpGet appends the shared identifying parameters to the ad's impression URL.
            request = new AdcHttpGet(ads[0].getImpUrl(), ctlr
                    .getConfig());
        } catch (Exception e) {
            AdcLog.error("AdcImpressionTask init faild:", e);
            return null;
        }
        HttpClient http = new AdcHttpClient(AdcConstants.IMPRESSION_REQUEST_TIMEOUT_SECONDS);
        try {
            AdcLog.verbose("AdcImpressionTask try send...");
            HttpResponse res = http.execute(request);
            int code = res.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK) {
                AdcLog.error("AdcImpressionTask faild. HTTP Status code:"
                        + code);
                return null;
            } else {
                // The article id is returned rather than the ad itself, so onPostExecute updates
                // the matching entry in the controller's list, whether or not it is the same
                // object that was passed in.
                return ads[0].getArticleId();
            }
        } catch (Exception ex) {
            AdcLog.error("AdcImpressionTask faild:", ex);
        } finally {
            http.getConnectionManager().shutdown();
        }
        // Reached only after an exception from execute or the status check; the finally block has
        // already shut the client down.
        return null;
    }

    @Override
    protected void onPostExecute(String articleId) {
        if (articleId == null) {
            return;
        }

        ArrayList<AdcAdData> adcAdDataList = ctlr.getAdDataList();
        // The list is searched by article id and only the first match is flagged; with duplicate
        // ids, later entries stay unflagged.
        for (Iterator<AdcAdData> i = adcAdDataList.iterator(); i.hasNext();) {
            AdcAdData adcAdData = i.next();
            if (adcAdData.getArticleId().equals(articleId)) {
                adcAdData.setImpSend(true);
                AdcLog
                        .debug("AdcImpressionTask impression sended articleId:"
                                + articleId);
                break;
            }
        }
    }
}
