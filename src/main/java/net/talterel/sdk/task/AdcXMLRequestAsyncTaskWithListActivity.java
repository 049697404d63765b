/*
 * Loads the same XML request while driving a list screen: the progress bar is shown and the list
 * is disabled before the work starts, request() runs in the background, and afterwards the bar is
 * hidden, the list is re-enabled and the adapter is told to refresh. The returned list is only
 * logged, never handed to the adapter.
 */
package net.talterel.sdk.task;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.util.AdcLog;

/**
 * ListActivityでListView表示のための非同期処理を実装します。
 * 
 */
public final class AdcXMLRequestAsyncTaskWithListActivity extends
        AsyncTask<String, Integer, ArrayList<?>> {

    private ArrayAdapter<?> adapter;
    private ProgressBar progress;
    private ListActivity activity;
    private AdcController ctlr = null;

    /**
     * コンストラクタ
     */
    public AdcXMLRequestAsyncTaskWithListActivity(AdcController ctlr,
            ListActivity activity, ArrayAdapter<?> adapter, ProgressBar progress) {
        this.adapter = adapter;
        this.progress = progress;
        this.activity = activity;
        this.ctlr = ctlr;
    }

    @Override
    protected void onPreExecute() {
        // progress and activity may each be null and are then skipped, but adapter is used without
        // a check in onPostExecute.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // disable list
        if (activity != null) {
            // Blocks taps while loading; if the task is cancelled, AsyncTask skips onPostExecute,
            // so the list stays disabled.
            activity.getListView().setEnabled(false);
            activity.getListView().setClickable(false);
        }
    }

    @Override
    protected ArrayList<?> doInBackground(String... params) {
        // The string parameters passed to execute are ignored.
        return ctlr.getXmlController().request();
    }

    @Override
    protected void onPostExecute(ArrayList<?> result) {
        AdcLog.verbose("AdcXMLRequestAsyncTaskWithListActivity onPostExecute:" + result.size());
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (activity != null) {
            activity.getListView().setEnabled(true);
            activity.getListView().setClickable(true);
        }
        // Only signals a change; the adapter must already hold the data that request() updates for
        // the list to show new rows.
        adapter.notifyDataSetChanged();
    }
}
