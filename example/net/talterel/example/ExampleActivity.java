/*
 * Sets up the SDK and shows a list of ads under two headers: a WebView for the banner and a
 * progress bar. Each row shows an ad's title, and a click hands that ad's link to the controller.
 * The SDK must be initialized before the banner and controller are made, and an
 * AdcSecurityException from either step closes the activity. The adapter is backed by the
 * controller's own ad list, which requestDataList fills. banner.load then delivers banner HTML
 * through the listener callbacks, which draw it in the header or hide it.
 */
package net.talterel.example;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcBannerData;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcBannerListener;

/**
 * The example host app: a banner above the list of ads; a click on a row opens that ad's link.
 */
public class ExampleActivity extends ListActivity implements AdcBannerListener {

	private AdcController controller;

	private AdcBanner banner;

	private WebView bannerView;

	/** The banner on show, null until one has loaded. */
	AdcBannerData shownBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the check throws, banner stays null, which onDestroy allows for.
		try {
			AdcController.initialize(this);
			banner = new AdcBanner(this, AdcBanner.BannerType.BANNER);
		} catch (AdcSecurityException e) {
			finish();
			return;
		}
		controller = new AdcController();

		bannerView = new WebView(this);
		ProgressBar progress = new ProgressBar(this);
		// Headers carry null data and are not selectable, so clicks reach onListItemClick only for
		// ad rows.
		getListView().addHeaderView(bannerView, null, false);
		getListView().addHeaderView(progress, null, false);

		ArrayAdapter<AdcAdData> adapter = new ArrayAdapter<AdcAdData>(this,
				android.R.layout.simple_list_item_1, controller.getAdDataList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// ArrayAdapter would show toString(); the ad's title is set instead.
				row.setText(getItem(position).getTitle());
				return row;
			}
		};
		setListAdapter(adapter);

		controller.requestDataList(this, adapter, progress);
		banner.load();
	}

	@Override
	protected void onDestroy() {
		if (banner != null) {
			banner.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		AdcAdData ad = (AdcAdData) list.getItemAtPosition(position);
		controller.onClick(ad.getLinkUrl());
	}

	@Override
	public void onAdcBannerDidFinishLoad(AdcBannerData bannerData) {
		onAdcBannerDidReceiveAd(bannerData);
	}

	@Override
	public void onAdcBannerDidReceiveAd(AdcBannerData bannerData) {
		shownBanner = bannerData;
		bannerView.loadDataWithBaseURL(null, bannerData.getHtml(), "text/html", "UTF-8", null);
	}

	@Override
	public void onAdcBannerDidFailReceiveAd(AdcBanner.BannerFailResult bannerFailResult) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bannerView.setVisibility(View.GONE);
			}
		});
	}
}
