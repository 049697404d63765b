/*
 * Sends a conversion report in the background for the first AdcConversionData, reads the reply
 * body as "KEY: value" lines into a Result, and then on the UI thread marks the data as sent and
 * saves it only when STATUS equals 1. Every skipped or failed step makes doInBackground return
 * null, and onPostExecute then does nothing, so the data stays unsent. The config used for both
 * the request and the save comes either from the controller or directly from the caller, depending
 * on the constructor.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpConversionGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 
 * 成果発生通知を行うCallbackTaskです。
 * 
 */
public final class AdcConversionTask extends
        AsyncTask<AdcConversionData, Void, AdcConversionTask.Result> {

    /**
     * 成果報告Callbackの結果保持コンテナです。
     */
    class Result {
        /**
         * onPostExecute compares status with this value; any other number, including 0 or 2, is
         * treated as failure.
         */
        public final static int STATUS_SUCCESS = 1;
        public final static int STATUS_FAILED = 0;
        
        /**
         * Starts as failed, so a reply with no STATUS line, or an empty body, counts as a failure
         * even though a Result is returned.
         */
        private int status = STATUS_FAILED;
        private float point = 0.0f;
        private int resAgain = 0;
        private AdcConversionData data = null;

        /** コンストラクタ */
        public Result() {

        }

        public AdcConversionData getData() {
            return data;
        }

        public void setData(AdcConversionData data) {
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public float getPoint() {
            return point;
        }

        public void setPoint(float point) {
            this.point = point;
        }

        public int getResAgain() {
            return resAgain;
        }

        public void setResAgain(int resAgain) {
            this.resAgain = resAgain;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Result [status=");
            sb.append(this.status);
            sb.append(", point=");
            sb.append(this.point);
            sb.append(", resAgain=");
            sb.append(this.resAgain);
            sb.append(", data=");
            // Relies on data having been set, as doInBackground does right after creating the
            // Result.
            sb.append(this.data.toString());
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Used both to build the request URL and to save the data after success; the first constructor
     * takes it from the controller.
     */
    private AdcConfig config = null;
    private AdcController ctlr = null;

    /**
     * コンストラクタ
     * 
     * @param ctlr
     */
    public AdcConversionTask(AdcController ctlr) {
        this.ctlr = ctlr;
        this.config = ctlr.getConfig();
    }

    /**
     * コンストラクタ
     * 
     * @param config
     */
    public AdcConversionTask(AdcConfig config) {
        super();
        this.config = config;
    }

    @Override
    protected Result doInBackground(AdcConversionData... datas) {

        // Only datas[0] is reported; any further arguments are ignored.
        if (datas == null || datas.length == 0) {
            return null;
        }

        // Without a network connection nothing is sent and null is returned, so the data keeps its
        // unsent state.
        if (!AdcUtils.isNextworkConnected()) {
            return null;
        }

        AdcConversionTask.Result ret = new AdcConversionTask.Result();
        ret.setData(datas[0]);

        HttpGet request = null;

        try {
            // HTTPリクエスト実行
            request = new AdcHttpConversionGet(datas[0].getArticleId(), config);
        } catch (Exception e) {
            AdcLog.error("AdcConversionTask init faild:", e);
            return null;
        }
        // A new client is made for each task and its connection manager is shut down in the
        // finally block.
        HttpClient http = new AdcHttpClient(AdcConstants.CONVERSION_REQUEST_TIMEOUT_SECONDS);
        try {
            AdcLog.verbose("AdcConversionTask try send...");
            HttpResponse res = http.execute(request);
            int code = res.getStatusLine().getStatusCode();
            // Any status other than 200 returns null before the body is read.
            if (code != HttpStatus.SC_OK) {
                AdcLog.error("AdcConversionTask faild. HTTP Status code:"
                        + code);
                return null;
            }

            HttpEntity entity = res.getEntity();
            if (entity != null) {
                // "KEY: value" 形式の行ごとに解析
                LineNumberReader reader = new LineNumberReader(
                        new InputStreamReader(entity.getContent()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The regex ": *" with limit 2 splits only at the first colon and drops the
                    // spaces after it: "POINT: 12" gives ["POINT","12"] and "A: b: c" gives
                    // ["A","b: c"], while a line with no colon yields one element and is logged as
                    // invalid.
                    String[] strAry = line.split(": *", 2);
                    if (strAry != null && strAry.length == 2) {
                        AdcLog.verbose("key[" + strAry[0] + "],value["
                                + strAry[1] + "]");
                        if ("STATUS".equals(strAry[0])) {
                            // Unlike POINT and RES_AGAIN, this parse has no inner try, so a value
                            // such as "OK" or "" throws NumberFormatException to the outer catch
                            // and the whole task returns null.
                            ret.setStatus((new Integer(strAry[1])).intValue());
                        } else if ("POINT".equals(strAry[0])) {
                            if (!StringUtils.isEmpty(strAry[1])) {
                                try {
                                    // The value is parsed as an Integer and widened to float: "12"
                                    // stores 12.0, but "1.5" fails, is only logged as a warning,
                                    // and leaves point at 0.0.
                                    ret.setPoint(new Integer(strAry[1]));
                                } catch (Exception e) {
                                    AdcLog.warn("point number error:"
                                            + e.getLocalizedMessage());
                                }
                            }
                        } else if ("RES_AGAIN".equals(strAry[0])) {
                            if (!StringUtils.isEmpty(strAry[1])) {
                                try {
                                    // A non-integer value is logged as a warning and resAgain
                                    // keeps 0; the value is only stored in the Result and logged.
                                    ret.setResAgain(new Integer(strAry[1]));
                                } catch (Exception e) {
                                    AdcLog.warn("res again number error:"
                                            + e.getLocalizedMessage());
                                }
                            }
                        } else {
                            // do nothing.これらのタグ以外はそのまま受け入れ
                        }
                    } else {
                        AdcLog.error("invalid response format '"
                                + line + "'");
                    }
                }
            } else {
                AdcLog.error("AdcConversionTask: Entity nothing.");
                return null;
            }
            // Returned even when no known key was found; unknown keys are skipped without error.
            return ret;

        } catch (Exception ex) {
            AdcLog.error("AdcConversionTask faild:", ex);
        } finally {
            // Runs on every path, including the early returns inside the try, so the client's
            // connections are always released.
            http.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    protected void onPostExecute(AdcConversionTask.Result result) {
        // null covers every skipped or failed case; nothing is saved, so the data can be sent
        // again later.
        if (result == null) {
            return;
        }

        if (result.getStatus() == AdcConversionTask.Result.STATUS_SUCCESS) {
            // The flag is set before saving so that the stored record carries the sent state.
            result.getData().setConversionSended(true);
            AdcConversionController.saveConversionData(result.getData(), config);
            AdcLog.verbose("AdcConversionTask: status is success.:"
                    + result.toString());
        } else {
            // A failure status is only logged; this task does not retry.
            AdcLog.error("error conversion sended:" + result.toString());
        }

    }
}
