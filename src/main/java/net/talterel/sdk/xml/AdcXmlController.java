/*
 * Builds ad-list request URLs from the device locale, display size, app version and optional IDFA,
 * then fetches them through an AdcJSONRequest and gathers the returned AdcAdData entries. Paging
 * state lives in the controller: the next page number, whether more data exists, and the current
 * list. request() advances this state and reset() restores it. Banner types fetch one page that
 * replaces the list, while other types append to it and may re-request until enough items load. An
 * optional listener object gets network, success, error and timeout callbacks, depending on which
 * interfaces it implements.
 */
package net.talterel.sdk.xml;

import android.graphics.Point;

import java.text.MessageFormat;
import java.util.ArrayList;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

public final class AdcXmlController implements AdcConstants
{
	/**
	 * Starts at 1 and is sent as _page. Banner fetches always advance it, but other fetches
	 * advance it only when the request's skip count is zero.
	 */
	private int nextPageNumber = 1;
	/**
	 * Cleared only on the non-banner path, once both the record count and the load count fall
	 * below the configured list count.
	 */
	private boolean isNextData = true;
	private ArrayList<AdcAdData> dataList;
	private AdcController ctlr;
	private AdcJSONRequest request;
	/**
	 * Held as a plain Object and checked with instanceof, so it may implement either listener
	 * interface, both, or neither; with neither, no callbacks fire.
	 */
	private Object object;
	/**
	 * Null until setBannerType is called. Any value other than BANNER or RECTANGLE_BANNER takes
	 * the list path in request().
	 */
	private AdcBanner.BannerType bannerType;
	
	public AdcXmlController(final AdcController ctrl)
	{
		this.ctlr = ctrl;
		dataList = new ArrayList<AdcAdData>();
		request = new AdcJSONRequest(this.ctlr);
	}
	
	public void setXMLRequestListener(final Object obj)
	{
		object = obj;
	}
	
	public void reset()
	{
		nextPageNumber = 1;
		isNextData = true;
		dataList = new ArrayList<AdcAdData>();
		// A new request object is made so that its skip, record and load counts from earlier
		// parses do not affect the restarted paging.
		request = new AdcJSONRequest(this.ctlr);
	}
	
	public void requestWallImp() {
		String url = "";
		// Page is fixed at 1 and count at 0. Failures are only logged, and no listener or paging
		// state is touched.
		MessageFormat mf = new MessageFormat("https://t.adcrops.net/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}&_format=json&_locale={3}&_pl={4}&_x={5}&_y={6}&_app_target=1&_appv={7}");
		String lang = AdcUtils.getContext().getResources().getConfiguration().locale.getLanguage();
		Point size = AdcUtils.getDisplaySize();
		url = mf.format(new String[] {
			lang,
			(new Integer(1)).toString(),
			(new Integer(0)).toString(),
			AdcUtils.getContext().getResources().getConfiguration().locale.toString(),
			"Android",
			(new Integer(size.x)).toString(),
			(new Integer(size.y)).toString(),
			AdcUtils.getAppVersionName()
		});
		final String idfa = AdcUtils.getIDFA();
		if (idfa != null) {
			url += "&idfa=" + idfa;
		}

		try {
			request.parse(url);
		} catch (AdcXMLRequestErrorExcepsion e) {
			AdcLog.error("wall imp error:" + e + ",url:" + url);
		} catch (AdcXMLRequestTimeoutExcepsion e) {
			AdcLog.error("wall imp error:" + e + ",url:" + url);
		}
	}

	public ArrayList<AdcAdData> request()
	{
		String url = "";
		String lang = AdcUtils.getContext().getResources().getConfiguration().locale.getLanguage();
		Point size = AdcUtils.getDisplaySize();
		if (bannerType == AdcBanner.BannerType.BANNER
			|| bannerType == AdcBanner.BannerType.RECTANGLE_BANNER) {

			// GET파라메터로 banner or rectangle 상태를 추가한다.
			MessageFormat mf = new MessageFormat("https://t.adcrops.net/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}&_format=json&_locale={3}&_pl={4}&_x={5}&_y={6}&_app_target=1&_{7}=only&_appv={8}");
			// Fills slot {7}, so the query gets "_b=only" for a banner or "_r=only" for a
			// rectangle banner.
			String bannerTypeString = "b";
			if (bannerType == AdcBanner.BannerType.RECTANGLE_BANNER) {
				bannerTypeString = "r";
			}
			url = mf.format(new String[] {
				lang,
				(new Integer(nextPageNumber)).toString(),
				(new Integer(B_RB_LIST_COUNT)).toString(),
				AdcUtils.getContext().getResources().getConfiguration().locale.toString(),
				"Android",
				(new Integer(size.x)).toString(),
				(new Integer(size.y)).toString(),
				bannerTypeString,
				AdcUtils.getAppVersionName()
			});
			// Banner fetches start a new list, so each call returns only that page instead of
			// adding to earlier results.
			dataList = new ArrayList<AdcAdData>();
		} else {
			MessageFormat mf = new MessageFormat("https://t.adcrops.net/ad/p/txt?_loc=1&_lang={0}&_page={1}&_count={2}&_format=json&_locale={3}&_pl={4}&_x={5}&_y={6}&_app_target=1&_appv={7}");
			url = mf.format(new String[] {
				lang,
				(new Integer(nextPageNumber)).toString(),
				(new Integer(AdcUtils.getAppListCount(this.ctlr.getConfig()))).toString(),
				AdcUtils.getContext().getResources().getConfiguration().locale.toString(),
				"Android",
				(new Integer(size.x)).toString(),
				(new Integer(size.y)).toString(),
				AdcUtils.getAppVersionName()
			});
		}
		final String idfa = AdcUtils.getIDFA();
		if (idfa != null) {
			url += "&idfa=" + idfa;
		}
						
		try
		{
			// When there is no network, the current list comes back unchanged and conversion data
			// is not sent.
			if (!AdcUtils.isNextworkConnected()) {
				AdcLog.error("nextwork not reachable");
				if (object instanceof AdcNetworkNotifyListener) {
					((AdcNetworkNotifyListener) object).onAdcRequestNotReachableStatusError();
				}
				return dataList;
			}
			dataList.addAll(request.parse(url));

			if (bannerType == AdcBanner.BannerType.BANNER
				|| bannerType == AdcBanner.BannerType.RECTANGLE_BANNER) {
				// 5件のみを表示する
				nextPageNumber++;
			} else {
				// 5件表示以外の時のみページ切り替える
				if (request.getXmlSkipCount() == 0) {
					nextPageNumber++;
				}
				// Example with a configured count of 20: record 5 and load 5 clears isNextData.
				// Record 20 and load 12 instead retries and appends to the same list.
				if ((request.getXmlRecordCount() < AdcUtils.getAppListCount(this.ctlr.getConfig())) &&
					(request.getXmlLoadCount() < AdcUtils.getAppListCount(this.ctlr.getConfig()))) {
					isNextData = false;
				} else {
					if (request.getXmlLoadCount() < AdcUtils.getAppListCount(this.ctlr.getConfig())) {
						AdcLog.debug("****** retry next request *****");
						// The recursive call handles its own success callback and conversion send,
						// and this level returns its list without repeating them.
						return request();
					}
				}
			}

			if (object instanceof AdcXMLRequestListener)
			{
				((AdcXMLRequestListener) object).onAdcXMLRequestSucceful();
			}
		}
		catch (AdcXMLRequestErrorExcepsion e)
		{
			if (object instanceof AdcXMLRequestListener)
			{
				((AdcXMLRequestListener) object).onAdcXMLRequestError(e);
			}
		}
		catch (AdcXMLRequestTimeoutExcepsion e)
		{
			if (object instanceof AdcXMLRequestListener)
			{
				((AdcXMLRequestListener) object).onAdcXMLRequestTimeout(e);
			}
		}

		// コンバージョンデータを送信する
		AdcConversionController.sendConversionData(this.ctlr.getConfig());

		// This is the controller's own list object, the same one getDataList returns, so later
		// requests may change or replace what the caller holds.
		return dataList;
	}

	public int getNextPageNumber()
	{
		return nextPageNumber;
	}

	public boolean isNextData()
	{
		return isNextData;
	}

	public ArrayList<AdcAdData> getDataList()
	{
		return dataList;
	}

	public AdcBanner.BannerType getBannerType() {
		return bannerType;
	}

	public void setBannerType(AdcBanner.BannerType bannerType) {
		// Call before request(), since the type picks both the URL template and the paging rule.
		this.bannerType = bannerType;
	}
}
