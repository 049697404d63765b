/*
 * Runs the XML controller's request() off the UI thread and afterwards only logs the size of the
 * returned list; this task keeps no reference to the result.
 */
package net.talterel.sdk.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.util.AdcLog;

/**
 * 非同期にXMLを処理するための非同期タスクです。
 * 
 */
public final class AdcXMLRequestAsyncTask extends AsyncTask<Void, Void, ArrayList<?>> {

    private AdcController ctlr = null;

    /**
     * コンストラクタ
     */
    public AdcXMLRequestAsyncTask(AdcController ctlr) {
        this.ctlr = ctlr;
    }

    @Override
    protected ArrayList<?> doInBackground(Void... params) {
        return ctlr.getXmlController().request();
    }

    @Override
    protected void onPostExecute(ArrayList<?> result) {
        // Expects request() to return a non-null list, since size() is called on it.
        AdcLog.verbose("AdcXMLRequestAsyncTaskWithListActivity onPostExecute:" + result.size());
    }
}
