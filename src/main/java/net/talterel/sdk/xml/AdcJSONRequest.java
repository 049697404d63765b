/*
 * Fetches an ad list by HTTP GET, reads the whole body and turns the JSON into AdcAdData records
 * for the caller. Along the way, parse stores the wall beacon URL on the controller once, writes
 * the config's reload and rate values into shared preferences keyed by media id, and then filters
 * each ads entry. State persists between calls on one instance: loadDataList remembers returned
 * article ids so later calls skip them, and xmlLoadCount caps accepted records at the app list
 * count across calls, while the record and skip counters describe only the latest call.
 */
package net.talterel.sdk.xml;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EnumSet;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

final class AdcJSONRequest implements AdcConstants {
	/**
	 * Entries in ads that were fully built in the latest parse, counted before any filter drops
	 * them.
	 */
	private int xmlRecordCount = 0;
	/**
	 * Records accepted so far, summed across parse calls until a call begins with it equal to the
	 * app list count.
	 */
	private int xmlLoadCount = 0;
	/**
	 * Entries dropped in the latest parse only because the load cap was already reached.
	 */
	private int xmlSkipCount = 0;
	/**
	 * Article ids of every record returned so far; ids are only ever added here, so a non-type-3
	 * ad is returned at most once per instance.
	 */
	private ArrayList<String> loadDataList;

	private static final String ADS = "ads";
	private static final String ARTICLE_ID = "article_id";
	private static final String APP_ID = "app_id";
	private static final String MARKET_ID = "store_app_id";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String DETAIL = "detail";
	private static final String CV_CONDITION = "cv_condition";
	private static final String LINK_URL = "link_url";
	private static final String MARKET_DISPLAY = "display_url";
	private static final String TYPE = "type";
	private static final String IMAGE_ICON = "image_icon_72";
	private static final String IMAGE_ICON_144 = "image_icon_144";
	private static final String APP_SEARCHER = "app_searcher";
	private static final String PRICE = "price";
	private static final String OLD_PRICE = "price_old";
	private static final String REWARD = "reward";
	private static final String POINT = "point";
	private static final String CATEGORY = "category";
	private static final String IMP_URL = "beacon_url";
	private static final String STORE_APP_SEARCHER = "store_app_searcher";
	private static final String NO_SEND_CV = "no_send_cv";
	private static final String CATEGORY_ID = "category_id";
	private static final String IMAGE_INTERSTITIAL_L = "image_interstitial_l";
	private static final String IMAGE_INTERSTITIAL_P = "image_interstitial_p";
	private static final String WALL = "wall";
	/**
	 * Same key as IMP_URL, but read from the wall object instead of from an ad entry.
	 */
	private static final String WALL_URL="beacon_url";
	private static final String CONFIG="config";
	private static final String AD_RELOAD="ad_reload";
	private static final String RATE="rate";
	private static final String BANNER="banner";
	private static final String RECTANGLE="rectangle";
	private static final String TAG="tag";
	private static final String BASE_URL="base_url";
	private static final String ASP_NAME="asp_name";
	private static final String ASP_COUNT="asp_count";

	private AdcController ctlr = null;

	public AdcJSONRequest(AdcController ctlr) {
		this.loadDataList = new ArrayList<String>();
		this.ctlr = ctlr;

	}

	public ArrayList<AdcAdData> parse(String url) throws AdcXMLRequestErrorExcepsion,
			AdcXMLRequestTimeoutExcepsion {
		// The reset needs an exact match: with a count of 10, a call that loaded 10 lets the next
		// call load 10 again, but after 7 the next call can add only 3.
		if (this.xmlLoadCount == AdcUtils.getAppListCount(this.ctlr.getConfig())) {
			this.xmlLoadCount = 0;
		}

		this.xmlRecordCount = 0;
		this.xmlSkipCount = 0;

		ArrayList<AdcAdData> list = new ArrayList<AdcAdData>();
		byte[] data = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		// A new client is created for each call and shut down in the finally block whatever the
		// outcome.
		DefaultHttpClient http = new AdcHttpClient();

		try {
			HttpGet request = new AdcHttpGet(url, ctlr.getConfig());

			// データ転送
			HttpResponse response = http.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			AdcLog.verbose("HTTP Status code:" + statusCode);

			if (statusCode != HttpStatus.SC_OK) {
				AdcLog.error("HTTP Status code:" + statusCode);
				throw new AdcXMLRequestErrorExcepsion("Http Status Error:"
						+ statusCode);
			}

			in = response.getEntity().getContent();
			out = new ByteArrayOutputStream();
			// Copies the body in 1 KB chunks until read returns -1.
			byte[] byteArray = new byte[1024 * 1];
			int size = 0;
			while ((size = in.read(byteArray)) != -1) {
				out.write(byteArray, 0, size);
			}
			data = out.toByteArray();
			// An empty body returns before any JSON work, leaving the controller and preferences
			// untouched; the finally block still closes the streams and the client.
			if (data.length == 0) {
				return list;
			}
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the generic one so that timeouts reach callers as the
			// timeout exception.
			AdcLog.error("SocketTimeoutException", e);
			throw new AdcXMLRequestTimeoutExcepsion(e);
		} catch (Exception e) {
			AdcLog.error("xmk request error:" + e);
			throw new AdcXMLRequestErrorExcepsion(e);
		} finally {
			try {
				// Close Input and Output Stream
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				AdcLog.error(e.getMessage());
			}
			http.getConnectionManager().shutdown();
		}

		JSONObject root=null;
		JSONArray ads = null;

		try {
			//processing wall data
			root= new JSONObject(new String(data, "UTF-8"));

			// Only the first response carrying a wall object sets the URL; later ones are ignored
			// while the controller holds a value.
			if (ctlr.getWallImpUrl()==null && root.has(WALL)) {
				JSONObject wall=root.getJSONObject(WALL);
				if(wall!=null)
				{
					ctlr.setWallImpUrl(wall.getString(WALL_URL));
					AdcLog.verbose("Wall Imp URL:"+ctlr.getWallImpUrl());
				}
			}

			//processing config data
			JSONObject config=root.optJSONObject(CONFIG);
			// Config is optional, but when it is present both ad_reload and rate must be ints or
			// getInt throws and the whole parse fails; because this runs before the ads loop,
			// these preferences stay written even if an ad entry fails later.
			if(config!=null)
			{
				//AdReload
				SharedPreferences sp = AdcUtils.getContext()
						.getSharedPreferences(B_RB_AD_RELOAD_FILE_NAME,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(AdcUtils.getAppMediaId(ctlr.getConfig()),
						config.getInt(AD_RELOAD));
				editor.commit();
				AdcLog.verbose("Config AD_RELOAD:["+AdcUtils.getAppMediaId(ctlr.getConfig())+"]"+config.getInt(AD_RELOAD));

				//CVRate
				sp = AdcUtils.getContext().getSharedPreferences(
						DISPLAY_RATE_FILE_NAME, Context.MODE_PRIVATE);
				editor=sp.edit();
				editor.putInt(AdcUtils.getAppMediaId(ctlr.getConfig()),
						config.getInt(RATE));
				editor.commit();
				AdcLog.verbose("Config RATE:["+AdcUtils.getAppMediaId(ctlr.getConfig())+"]"+config.getInt(RATE));
			}

			//processing normal data
			ads = root.getJSONArray(ADS);
			AdcAdData record = null;

			boolean canDelivered = true;

			AdcLog.debug("ARRAY COUNT:"+ads.length());
			// The ads array is required, and article_id, type, reward, category_id, beacon_url and
			// tag or detail are read with throwing getters, so one entry lacking them fails the
			// whole call and discards the records already built.
			for (int i = 0; i < ads.length(); i++) {
				JSONObject jsonObject=ads.getJSONObject(i);

				record = new AdcAdData();
				canDelivered = true;

				record.setArticleId(jsonObject.getString(ARTICLE_ID));
				if(jsonObject.has(APP_ID)) record.setAppId(jsonObject.getString(APP_ID));
				if(jsonObject.has(MARKET_ID)) record.setMarketId(jsonObject.getString(MARKET_ID));

				if(jsonObject.has(TITLE)) record.setTitle(jsonObject.getString(TITLE));
				// Type "3" entries take their title from asp_name, their detail from tag, their
				// link from base_url and both prices from asp_count, overriding the general
				// fields.
				if(jsonObject.getString(TYPE).equals("3")){
				if(jsonObject.has(ASP_NAME)) record.setTitle(jsonObject.getString(ASP_NAME));
				}
				if(jsonObject.has(DESCRIPTION)) record.setDescription(jsonObject.getString(DESCRIPTION));
				if(jsonObject.getString(TYPE).equals("3")){
					record.setDetail(jsonObject.getString(TAG));
				}else{
					record.setDetail(jsonObject.getString(DETAIL));
				}
				if(jsonObject.has(CV_CONDITION)) record.setCvCondition(jsonObject.getString(CV_CONDITION));

				if(jsonObject.getString(TYPE).equals("3")){
					if(jsonObject.has(BASE_URL))record.setLinkUrl(jsonObject.getString(BASE_URL));
				}else{
					if(jsonObject.has(LINK_URL))
					{
						String linkUrl=null;
						if (AdcUtils.getIDFARaw() != null) {
							// Adds "&" only when the URL does not already end with one, so "?a=1"
							// becomes "?a=1&raw_idfa=" followed by the id.
							if (jsonObject.getString(LINK_URL).endsWith("&")) {
								linkUrl = jsonObject.getString(LINK_URL) + "raw_idfa=" + AdcUtils.getIDFARaw();
							} else {
								linkUrl = jsonObject.getString(LINK_URL) + "&raw_idfa=" + AdcUtils.getIDFARaw();
							}
						} else {
							linkUrl = jsonObject.getString(LINK_URL);
						}
							record.setLinkUrl(linkUrl);
					}
				}
				if(jsonObject.has(MARKET_DISPLAY)) record.setMarketName(jsonObject.getString(MARKET_DISPLAY));
				record.setType(jsonObject.getString(TYPE));
				if(jsonObject.has(IMAGE_ICON)) record.setImageIcon(jsonObject.getString(IMAGE_ICON));
				if(jsonObject.has(IMAGE_ICON_144)) record.setImageIcon144(jsonObject.getString(IMAGE_ICON_144));
				if(jsonObject.has(APP_SEARCHER)) record.setAppSearcher(jsonObject.getString(APP_SEARCHER));
				record.setReward(jsonObject.getInt(REWARD));
				if(jsonObject.has(POINT)) record.setPoint((float) jsonObject.getDouble(POINT));
				if(jsonObject.has(CATEGORY)) record.setCategory(jsonObject.getString(CATEGORY));

				record.setCategoryId(jsonObject.getInt(CATEGORY_ID));
				record.setImpUrl(jsonObject.getString(IMP_URL));

				if(jsonObject.has(PRICE)) record.setPrice(jsonObject.getInt(PRICE));

				if(jsonObject.getString(TYPE).equals("3")){
					if(jsonObject.has(ASP_COUNT)) record.setPrice(jsonObject.getInt(ASP_COUNT));
				}

				if(jsonObject.has(OLD_PRICE)) record.setOldPrice(jsonObject.getInt(OLD_PRICE));

				if(jsonObject.getString(TYPE).equals("3")){
					if(jsonObject.has(ASP_COUNT)) record.setOldPrice(jsonObject.getInt(ASP_COUNT));
				}

				// canDelivered stays true when store_app_searcher is absent.
				if(jsonObject.has(STORE_APP_SEARCHER)) canDelivered = AdcUtils.canDeliveredAdData(jsonObject.getString(STORE_APP_SEARCHER));
				if(jsonObject.has(NO_SEND_CV)) record.setConversionActionType(jsonObject.getString(NO_SEND_CV));
				// image_interstitial_l supplies the native banner URL here and, below, the
				// landscape interstitial.
				if(jsonObject.has(IMAGE_INTERSTITIAL_L)){
					record.setNativeBannerUrl(jsonObject.getString(IMAGE_INTERSTITIAL_L));
					record.setHasNativeBanner(true);
				}else{
					record.setHasNativeBanner(false);
				}

				// Set Interstitial Attributes
				EnumSet<AdcAdData.AdcInterstitialState> state = EnumSet
						.of(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);
				if(jsonObject.has(IMAGE_INTERSTITIAL_P)) {
					record.setInterstitialP(jsonObject.getString(IMAGE_INTERSTITIAL_P));
					state.remove(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);
					state.add(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_PORTRAIT);
				}
				if(jsonObject.has(IMAGE_INTERSTITIAL_L)) {
					record.setInterstitialL(jsonObject.getString(IMAGE_INTERSTITIAL_L));
					state.remove(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);
					state.add(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_LANDSCAPE);
				}
				// With both images present, the set holds PORTRAIT, LANDSCAPE and BOTH together,
				// and NONE has been removed.
				if(jsonObject.has(IMAGE_INTERSTITIAL_P) && jsonObject.has(IMAGE_INTERSTITIAL_L)) {
					state.add(AdcAdData.AdcInterstitialState.ADC_INTERSTITIAL_HAS_BOTH);
				}
				record.setInterstitialState(state);

				// Counted before the filters, so the record count can exceed the loaded plus
				// skipped counts.
				this.xmlRecordCount++;

				// already loaded ads are skipped, except type "3"
				if (!jsonObject.getString(TYPE).equals("3") && this.isLoadedAdData(record.getArticleId())) {
					continue;
				}
				// Already returned entries leave before this point, so only this cap check adds to
				// the skip count.
				if (this.xmlLoadCount >= AdcUtils.getAppListCount(this.ctlr.getConfig())) {
					this.xmlSkipCount++;
					continue;
				}

				// Type "3" entries bypass this delivery check as well as the already-loaded check.
				if (!jsonObject.getString(TYPE).equals("3") && !canDelivered) {
					AdcLog.verbose("deivered NG:" + record.getTitle());
					continue;
				}

				boolean isInstalled = AdcUtils.isPackageInstalled(record
						.getAppSearcher());
				record.setInstalled(isInstalled);

				// check sended conversion data
				if (AdcConversionController.isSendedConversionData(record, this.ctlr.getConfig())) {
					record.setInstalled(true);
				}
				// check saved conversion data
				if (!AdcConversionController.isSavedConversionData(record, this.ctlr.getConfig())) {
					AdcConversionController.saveConversionData(record, this.ctlr.getConfig());
				}

				if (isInstalled && !AdcUtils.useInstalledListItem(this.ctlr.getConfig())) {
					continue;
				}

				// Targeting is the last filter, and only records that pass it count toward the
				// cap.
				if(!AdcUtils.checkPackageTargeting(jsonObject)) continue;

				// success loaded ad data
				this.xmlLoadCount++;

				// ネイティブバナーバナーのURLをセット
				if(!jsonObject.getString(TYPE).equals("3")){
					// For non-type-3 records, the banner or rectangle array is required when the
					// controller's banner type matches; other banner types leave the list unset.
					if(this.ctlr.getXmlController().getBannerType()== AdcBanner.BannerType.BANNER)
					{
						JSONArray jsonArray=jsonObject.getJSONArray(BANNER);
						record.setBannerList(jsonArray);
					}else if(this.ctlr.getXmlController().getBannerType()== AdcBanner.BannerType.RECTANGLE_BANNER){
						JSONArray jsonArray=jsonObject.getJSONArray(RECTANGLE);
						record.setBannerList(jsonArray);
					}
				}

				list.add(record);
				// Remembering the id makes later parse calls skip this ad unless it is type "3".
				this.loadDataList.add(record.getArticleId());
			}
		} catch (Exception e) {
			// Any failure in the JSON stage, including a missing required field, is logged and
			// rethrown as the request error exception.
			AdcLog.error("xml parse exception", e);
			throw new AdcXMLRequestErrorExcepsion(e);
		}

		return list;
	}

	private boolean isLoadedAdData(String articleId) {
		return this.loadDataList.contains(articleId);
	}

	/**
	 * This getter and the skip getter describe the latest parse; the load count is cumulative.
	 */
	protected int getXmlRecordCount() {
		return xmlRecordCount;
	}

	protected int getXmlLoadCount() {
		return xmlLoadCount;
	}

	protected int getXmlSkipCount() {
		return xmlSkipCount;
	}
}
