/*
 * Fetches ad lists through an AdcController, reorders them and, driven by a Timer, picks one ad at
 * a time to render as HTML for an AdcBannerListener. load() starts a Timer whose tasks post their
 * work onto mHandler, so the state changes happen on the Looper thread that built this object.
 * RequestBannerListDataTimerTask asks for a list, and the AdcXMLRequestListener callbacks fill
 * dataList and schedule RandomAdTimerTask. That task calls randomAd(), which caches images, builds
 * the HTML, sends an impression, notifies the listener and schedules another list request when the
 * stock runs low. pause(), stop() and the callbacks reset the shared flags and counters.
 */
package net.talterel.sdk.banner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcBannerData;
import net.talterel.sdk.exception.AdcContextNullPointerException;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.listener.AdcBannerListener;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.task.AdcImageDownloadTask;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdcBanner implements AdcConstants, AdcNetworkNotifyListener, AdcXMLRequestListener {

	/**
	 * Receives callbacks only when it implements AdcBannerListener; init() also uses it as the
	 * context when it is an Activity and no context is set yet.
	 */
	private Object bannerReceiveObject;
	/**
	 * Countdown in ticks of the repeating RandomAdTimerTask; it is reset to adReload whenever it
	 * reaches zero or below after the first ad.
	 */
	private int randomAdCount;
	private AdcController ctrl;
	/**
	 * Null until load() and again after stop(); every schedule call checks it, because scheduling
	 * needs a live Timer.
	 */
	private Timer mainTimer;
	/**
	 * isJsonRequest blocks overlapping list requests; isRandomAdStart turns true after the first
	 * randomAd(), which switches the listener callback; isPause makes posted tasks return without
	 * work.
	 */
	private boolean isJsonRequest, isRandomAdStart, isPause;

	private BannerType bannerType;
	/**
	 * Copied into each AdcBannerData that randomAd() builds.
	 */
	private String typeTag = null;

	/**
	 * Read from SharedPreferences in load(); zero makes RandomAdTimerTask a one-shot, and any
	 * other value is the number of 1-second ticks between ads.
	 */
	private int adReload;

	/**
	 * Working queue of ads; randomAd() removes entries once they are used up.
	 */
	private ArrayList<AdcAdData> dataList;

	/**
	 * A value of 1 means the next non-empty result replaces dataList, and any higher value means
	 * it is appended.
	 */
	private int pageCount;

	/**
	 * Bound to the Looper of the constructing thread, so this object must be built on a thread
	 * that has one.
	 */
	private Handler mHandler = new Handler();

	public static enum BannerType {
		BANNER,
		RECTANGLE_BANNER
	}

	public static enum BannerFailResult {
		ERROR_NETWORK,
		ERROR_NOT_FOUND,
		ERROR_NO_SUPPORT_IMAGE
	}

	/**
	 * Uses the DEFAULT properties suffix.
	 */
	public AdcBanner(final Object listener, final BannerType aType) throws AdcSecurityException {
		AdcConfig config = new AdcConfig();
		config.setPropertiesSuffix(PropertiesNumberEnum.DEFAULT.getSuffix());
		init(listener, aType, config);
	}

	/**
	 * A null config is replaced by a new AdcConfig; the suffix already set on a given config is
	 * kept.
	 */
	public AdcBanner(final Object listener, final BannerType aType, final AdcConfig aConfig) throws AdcSecurityException {
		AdcConfig config = aConfig;
		if (config == null) {
			config = new AdcConfig();
		}
		init(listener, aType, config);
	}

	public AdcBanner(final Object listener, final BannerType aType, final AdcController.OptionalPropertiesType type) throws AdcSecurityException {
		this(listener, aType, null, type);
	}

	/**
	 * Maps OPTIONALn to PropertiesNumberEnum.OPTIONAL_FILEn; any other value gets the DEFAULT
	 * suffix.
	 */
	public AdcBanner(final Object listener, final BannerType aType, final AdcConfig aConfig, final AdcController.OptionalPropertiesType aOptionalPropertiesType) throws AdcSecurityException {
		AdcConfig config = aConfig;
		if (config == null) {
			config = new AdcConfig();
		}

		switch (aOptionalPropertiesType) {
		case OPTIONAL1 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE1
					.getSuffix());
			break;
		case OPTIONAL2 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE2
					.getSuffix());
			break;
		case OPTIONAL3 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE3
					.getSuffix());
			break;
		case OPTIONAL4 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE4
					.getSuffix());
			break;
		case OPTIONAL5 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE5
					.getSuffix());
			break;
		case OPTIONAL6 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE6
					.getSuffix());
			break;
		case OPTIONAL7 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE7
					.getSuffix());
			break;
		case OPTIONAL8 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE8
					.getSuffix());
			break;
		case OPTIONAL9 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE9
					.getSuffix());
			break;
		case OPTIONAL10 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE10
					.getSuffix());
			break;
		case OPTIONAL11 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE11
					.getSuffix());
			break;
		case OPTIONAL12 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE12
					.getSuffix());
			break;
		case OPTIONAL13 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE13
					.getSuffix());
			break;
		case OPTIONAL14 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE14
					.getSuffix());
			break;
		case OPTIONAL15 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE15
					.getSuffix());
			break;
		case OPTIONAL16 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE16
					.getSuffix());
			break;
		case OPTIONAL17 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE17
					.getSuffix());
			break;
		case OPTIONAL18 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE18
					.getSuffix());
			break;
		case OPTIONAL19 :
			config.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE19
					.getSuffix());
			break;
		default :
			config.setPropertiesSuffix(PropertiesNumberEnum.DEFAULT
					.getSuffix());
			break;
		}
		init(listener, aType, config);
	}

	/**
	 * A context already held by AdcUtils is kept; otherwise the listener must be an Activity or
	 * AdcContextNullPointerException is thrown. The two info images are downloaded ahead of time
	 * when not cached, so randomAd() can inline them later.
	 */
	private void init(final Object listener, final BannerType aType, final AdcConfig aConfig) throws AdcSecurityException {

		if (AdcUtils.getContext() == null) {
			if (listener instanceof Activity) {
				AdcUtils.setContext((Activity) listener);
			} else {
				throw new AdcContextNullPointerException();
			}
		}

		ctrl = new AdcController(aConfig);

		ctrl.getXmlController().setBannerType(aType);
		this.bannerType = aType;

		bannerReceiveObject = listener;

		isJsonRequest = false;
		isPause = false;
		isRandomAdStart = false;
		adReload = 0;
		randomAdCount = 0;
		pageCount = 1;

		if (ImageCache.getImageByte("http://i.talterel.net/adimage/info.png") == null) {
			AdcImageDownloadTask task = new AdcImageDownloadTask(null);
			task.execute("http://i.talterel.net/adimage/info.png");
		}

		if (ImageCache.getImageByte("http://i.talterel.net/adimage/info_l.png") == null) {
			AdcImageDownloadTask task = new AdcImageDownloadTask(null);
			task.execute("http://i.talterel.net/adimage/info_l.png");
		}
	}

	/**
	 * Handles three cases: an empty first page reports ERROR_NOT_FOUND; an empty later page
	 * restarts from page 1 with a fresh request; a non-empty page fills dataList and starts the ad
	 * rotation if it is not running yet.
	 */
	@Override
	public void onAdcXMLRequestSucceful() {
		AdcLog.debug("onAdcXMLRequestSucceful[" + ctrl.getAdDataList().size() + "]");
		if (ctrl.getAdDataList().size() == 0 && pageCount == 1) {
			AdcLog.debug("最初のページでデータ無し");
			if (bannerReceiveObject instanceof AdcBannerListener) {
				((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NOT_FOUND);
			}
		} else if (ctrl.getAdDataList().size() == 0) {
			AdcLog.debug("2ページ目以降無し");
			pageCount = 1;
			// Cleared before scheduling, since the request task returns early while this flag is
			// true.
			isJsonRequest = false;
			ctrl.resetDataList();
			if (mainTimer != null) {
				mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);
			}
		} else {
			AdcLog.debug("それ以外");
			if (pageCount == 1) {
				// Only the first page is shuffled by adcSort; later pages are appended in the
				// order received.
				dataList = adcSort(ctrl.getAdDataList());
			} else {
				dataList.addAll(ctrl.getAdDataList());
			}
		    pageCount++;

		    // The guard keeps a second rotation task from starting once ads are showing.
		    if (!isRandomAdStart && mainTimer != null) {
				if (adReload == 0) {
					mainTimer.schedule(new RandomAdTimerTask(), 0);
					AdcLog.verbose("1回のみ");
				} else {
					// Fires every 1000 ms; RandomAdTimerTask counts these ticks against adReload.
					mainTimer.schedule(new RandomAdTimerTask(), 0, 1000);
					AdcLog.verbose("定期的");
				}
			}
		}
		isJsonRequest = false;

	}

	/**
	 * Cuts the list into consecutive groups of at most ADC_BANNER_SORT_RANGE_COUNT and shuffles
	 * within each group, keeping the group order. Example with 7 items and a range of 3: counter
	 * is ceil(7/3) = 3, giving groups of 3, 3 and 1. It removes items from the list it is given; a
	 * list of 0 or 1 items is returned itself.
	 */
	private ArrayList<AdcAdData> adcSort(ArrayList<AdcAdData> dataList) {
		ArrayList<AdcAdData> ret = new ArrayList<AdcAdData>();

		if (dataList.size() <= 1) {
			return dataList;
		}

		int groupSize = dataList.size();
		if (groupSize > ADC_BANNER_SORT_RANGE_COUNT) {
			groupSize = ADC_BANNER_SORT_RANGE_COUNT;
		}

		int counter = (int) Math.ceil((double)dataList.size() / (double)groupSize);
		for (int i = 0; i < counter; i++) {
			ArrayList<AdcAdData> tmp = new ArrayList<AdcAdData>();
			// Trims the last group to what is left, such as the final 1 item in the example.
			if (groupSize > dataList.size()) {
				groupSize = dataList.size();
			}
			for (int j = 0; j < groupSize; j++) {
				tmp.add(dataList.remove(0));
			}
			Collections.shuffle(tmp);
			ret.addAll(tmp);
		}
		return ret;
	}

	/**
	 * Keeps pageCount and the controller's list, so a later request continues from the same page.
	 */
	@Override
	public void onAdcXMLRequestTimeout(Exception e) {
		AdcLog.debug("onAdcXMLRequestTimeout");
		if (bannerReceiveObject instanceof AdcBannerListener)
			((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NETWORK);
		isJsonRequest = false;
	}

	/**
	 * Resets to page 1 so that the next success replaces dataList.
	 */
	@Override
	public void onAdcXMLRequestError(Exception e) {
		AdcLog.debug("onAdcXMLRequestError");
		if (bannerReceiveObject instanceof AdcBannerListener)
			((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NOT_FOUND);
		isJsonRequest = false;
		ctrl.resetDataList();
		pageCount = 1;
	}

	/**
	 * Stops the whole banner; load() must be called again to restart.
	 */
	@Override
	public void onAdcRequestNotReachableStatusError() {
		AdcLog.debug("onAdcRequestNotReachableStatusError");
		if (bannerReceiveObject instanceof AdcBannerListener)
			((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NETWORK);
		stop();
	}

	public void setTypeTag(String typeTag) {
		this.typeTag = typeTag;
	}

	/**
	 * The first call creates the Timer, reads adReload keyed by the app media id and requests page
	 * 1. Later calls clear isPause; with adReload at zero they also show one more ad at once,
	 * while a repeating task resumes on its own.
	 */
	public void load() {
		if (mainTimer == null) {
			mainTimer = new Timer();
			// Relies on the context that init() ensured.
			SharedPreferences data = AdcUtils.getContext().getSharedPreferences(B_RB_AD_RELOAD_FILE_NAME, Context.MODE_PRIVATE);
			adReload = data.getInt(AdcUtils.getAppMediaId(ctrl.getConfig()), B_RB_AD_RELOAD_DEFAULT_SECOND);
			AdcLog.verbose("this.adReload:" + adReload);

			ctrl.resetDataList();
			mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);

		} else {
			isPause = false;
			if (adReload == 0) {
				mainTimer.schedule(new RandomAdTimerTask(), 0);
			}
		}
	}

	/**
	 * Timer tasks keep firing but return early. With randomAdCount at 0, the first tick after
	 * resuming drops it to -1, resets it to adReload and shows an ad right away.
	 */
	public void pause() {
		if (mainTimer != null) {
			isPause = true;
			randomAdCount = 0;
		}
	}

	/**
	 * dataList is kept; the next load() builds a new Timer and requests page 1 again.
	 */
	public void stop() {
		if (mainTimer != null) {
			mainTimer.cancel();
			mainTimer = null;
		}

		isJsonRequest = false;
		isRandomAdStart = false;
		isPause = false;
		randomAdCount = 0;
		pageCount = 1;
	}

	/**
	 * Results come back through this object's AdcXMLRequestListener methods.
	 */
	public void requestData() {
		AdcLog.verbose("requestData");
		ctrl.requestDataList(this);
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\' : sb.append("\\\\"); break;
			case '"' : sb.append("\\\""); break;
			case '\'' : sb.append("\\'"); break;
			case '\n' : sb.append("\\n"); break;
			case '\r' : sb.append("\\r"); break;
			case '<' : sb.append("\\u003C"); break;
			case '>' : sb.append("\\u003E"); break;
			case '&' : sb.append("\\u0026"); break;
			case '\u2028' : sb.append("\\u2028"); break;
			case '\u2029' : sb.append("\\u2029"); break;
			default : sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Fisher–Yates shuffle done in place on the given array, which is also returned.
	 */
	private static JSONArray shuffleJsonArray(JSONArray array) throws JSONException {


		Random rnd =  new Random();
		for(int i = array.length() - 1; i >= 0; i--) {
			int j = rnd.nextInt(i + 1);
			Object object = array.get(j);
			array.put(j, array.get(i));
			array.put(i, object);
		}
		return array;
	}

	/**
	 * Walks dataList for the first ad it can show. For an ad whose type is not "3", it shuffles
	 * its banners and caches every image; the first ad whose fetches all finish without an
	 * exception is chosen, and its last banner becomes targetObject. Any ad of type "3" seen along
	 * the way sets isOtherJS, which sends output to the script template built from the head of the
	 * list.
	 */
	public synchronized void randomAd() {
		if ((dataList != null) && (dataList.size() != 0)) {
			int counter = 0;
			JSONObject targetObject = null;
			AdcAdData targetAdData = null;
			boolean isOtherJS = false;

			for (counter = 0; counter < dataList.size(); counter++) {
				targetAdData = dataList.get(counter);
				if (!targetAdData.getType().equals("3")) {
					JSONArray bannerList = targetAdData.getBannerList();
					if (bannerList != null) {
						try {
							if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.VERBOSE.level()) {
								AdcLog.verbose("=====シャッフル前=====");
								for (int i = 0; i < bannerList.length(); i++) {
									JSONObject jsonObject = bannerList.getJSONObject(i);
									AdcLog.verbose(jsonObject.getString("image_url"));
								}
							}
							bannerList = shuffleJsonArray(bannerList);
							if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.VERBOSE.level()) {
								AdcLog.verbose("=====シャッフル後=====");
								for (int i = 0; i < bannerList.length(); i++) {
									JSONObject jsonObject = bannerList.getJSONObject(i);
									AdcLog.verbose(jsonObject.getString("image_url"));
								}
							}
						} catch (JSONException e) {
							AdcLog.error(e.getLocalizedMessage());
							// A malformed banner list skips this ad only.
							continue;
						}

						// Caches every banner image of this ad; the last one processed becomes the target.
						int i = 0;
						boolean isError = false;
						for (i = 0; i < bannerList.length(); i++) {
							try {
								targetObject = bannerList.getJSONObject(i);
								AdcLog.verbose("表示対象:" + targetAdData.getArticleId() + ":" + targetObject.getString("image_url"));

								// The fetch runs on its own thread, and the latch makes this
								// thread wait until the image is in the cache before the next step
								// reads it.
								final CountDownLatch done = new CountDownLatch(1);
								final JSONObject bannerObject = targetObject;

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											if (ImageCache.getImageByte(bannerObject.getString("image_url")) == null) {
												byte[] byteArray = AdcHttpClient.getImageByte(bannerObject.getString("image_url"));
												ImageCache.setImage(bannerObject.getString("image_url"), byteArray);
											}
										} catch (Exception e) {
											AdcLog.error(e.getMessage());
										} finally {
											done.countDown();
										}
									}
								}).start();
								// An interrupt lands in the catch below and marks this ad as
								// failed.
								done.await();
							} catch (Exception e) {
								AdcLog.error(e.getLocalizedMessage());
								isError = true;
								targetObject = null;
							}
						}

						// On success the search stops at this ad; otherwise it moves to the next
						// one.
						if (!isError)
							break;
						else
							continue;
					}
				} else {
					isOtherJS = true;
				}
			}

			AdcBannerData bannerData = new AdcBannerData();

			if (!isOtherJS) {
				// No usable ad: nothing is shown, and dataList and isRandomAdStart stay unchanged.
				if (targetObject == null)
					return;

				try {
					String linkUrl = null;
					// Adds a raw_idfa parameter, with & as separator unless the link already ends
					// in one: x?a=1 becomes x?a=1&raw_idfa=<id>.
					if (AdcUtils.getIDFARaw() != null) {
						if (targetObject.getString("link_url").endsWith("&")) {
							linkUrl = targetObject.getString("link_url") + "raw_idfa=" + AdcUtils.getIDFARaw();
						} else {
							linkUrl = targetObject.getString("link_url") + "&raw_idfa=" + AdcUtils.getIDFARaw();
						}
					} else {
						linkUrl = targetObject.getString("link_url");
					}
					bannerData.setLinkUrl(linkUrl);

					byte[] imageByteArray = ImageCache.getImageByte(targetObject.getString("image_url"));
					bannerData.setImageByteArray(imageByteArray);
					bannerData.setArticleId(targetAdData.getArticleId());
					bannerData.setTypeTag(typeTag);
					bannerData.setJS(false);

					// A gif extension, in any letter case, marks the image as animated.
					if (MimeTypeMap.getFileExtensionFromUrl(targetObject.getString("image_url")).toLowerCase().equals("gif")) {
						bannerData.setAnimatedGIF(true);
					} else {
						bannerData.setAnimatedGIF(false);
					}

					bannerData.setTitle(targetAdData.getTitle());
					bannerData.setDescription(targetAdData.getDescription());
					bannerData.setDetail(targetAdData.getDetail());

					String htmlText = AdcUtils.bitmapToBase64String(imageByteArray, MimeTypeMap.getFileExtensionFromUrl(targetObject.getString("image_url")));
					// A failed conversion reports ERROR_NO_SUPPORT_IMAGE and returns before
					// removal, so the ad stays in dataList.
					if (htmlText == null) {
						AdcLog.debug("onAdcBannerDidFailReceiveAd:" + bannerData.getArticleId() + ",Image:" + targetObject.getString("image_url"));
						if (bannerReceiveObject instanceof AdcBannerListener)
							((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NO_SUPPORT_IMAGE);
						return;
					}

					// When the image is not cached, the template gets its address in place of the
					// inlined data.
					String infoBanner = "http://i.talterel.net/adimage/info.png";
					if (ImageCache.getImageByte("http://i.talterel.net/adimage/info.png") != null) {
						infoBanner = AdcUtils.bitmapToBase64String(ImageCache.getImageByte("http://i.talterel.net/adimage/info.png"), MimeTypeMap.getFileExtensionFromUrl("http://i.talterel.net/adimage/info.png"));
					}

					String infoBannerL = "http://i.talterel.net/adimage/info_l.png";
					if (ImageCache.getImageByte("http://i.talterel.net/adimage/info_l.png") != null) {
						infoBannerL = AdcUtils.bitmapToBase64String(ImageCache.getImageByte("http://i.talterel.net/adimage/info_l.png"), MimeTypeMap.getFileExtensionFromUrl("http://i.talterel.net/adimage/info_l.png"));
					}

					// Arguments fill the template's positional slots; the two branches differ only
					// in the width, 320 or 300, and the link is HTML-encoded first.
					MessageFormat format = new MessageFormat(ADC_BANNER_HTML);

					if (bannerType == BannerType.BANNER) {
						bannerData.setHtml(format.format(new String[] {
								"https://i.talterel.net/adimage/8ball.css", "320", "", "https://i.talterel.net/adimage/8ball.js",
								infoBanner, "https://8ball.tokyo/informationm/", infoBannerL, TextUtils.htmlEncode(bannerData.getLinkUrl()), htmlText}));
					} else {
						bannerData.setHtml(format.format(new String[] {
								"https://i.talterel.net/adimage/8ball.css", "300", "", "https://i.talterel.net/adimage/8ball.js",
								infoBanner, "https://8ball.tokyo/informationm/", infoBannerL, TextUtils.htmlEncode(bannerData.getLinkUrl()), htmlText}));
					}

					// The impression uses the shown banner's beacon_url.
					AdcAdData impData = new AdcAdData();
					impData.setArticleId(targetAdData.getArticleId());
					impData.setImpUrl(targetObject.getString("beacon_url"));
					ctrl.sendImpression(impData);
				} catch (JSONException e) {
					// On a missing JSON field, nothing is delivered and nothing is removed.
					AdcLog.error(e.getLocalizedMessage());
					return;
				}
			} else {
				// The script template takes the head of the list; only the title is escaped.
				AdcAdData data = dataList.get(0);

				MessageFormat format = new MessageFormat(ADC_BANNER_HTML_JS);

				if (bannerType == BannerType.BANNER) {
					bannerData.setHtml(format.format(new String[] {
							"https://i.talterel.net/adimage/8ball.css", "320", escapeJsString(data.getTitle()), "https://i.talterel.net/adimage/8ball.js", data.getDetail()}));
				} else {
					bannerData.setHtml(format.format(new String[] {
							"https://i.talterel.net/adimage/8ball.css", "300", escapeJsString(data.getTitle()), "https://i.talterel.net/adimage/8ball.js", data.getDetail()}));
				}
				bannerData.setArticleId(data.getArticleId());
				bannerData.setTypeTag(typeTag);
				bannerData.setJS(true);
				bannerData.setAnimatedGIF(false);
				bannerData.setBaseURL(data.getLinkUrl());

				ctrl.sendImpression(data);
			}
			// The first delivery goes to onAdcBannerDidFinishLoad, later ones to
			// onAdcBannerDidReceiveAd.
			if (bannerReceiveObject instanceof AdcBannerListener) {
				if (!isRandomAdStart)
					((AdcBannerListener) bannerReceiveObject).onAdcBannerDidFinishLoad(bannerData);
				else
					((AdcBannerListener) bannerReceiveObject).onAdcBannerDidReceiveAd(bannerData);
			}

			// For script ads, oldPrice counts the remaining showings. Starting at 3, it goes
			// 3→2→1, and the third showing removes the ad and restores oldPrice from price. Image
			// ads are removed after a single showing.
			if (isOtherJS) {
				AdcAdData data = dataList.get(0);
				if ((data.getOldPrice() -1) <= 0) {
					data.setOldPrice(data.getPrice());
					dataList.remove(0);
				} else {
					data.setOldPrice(data.getOldPrice() -1);
				}
			}
			else
				dataList.remove(targetAdData);

			// Each ad adds its oldPrice when positive, else 1; remaining oldPrice values of 2 and
			// 0 give 3.
			int stockCount = 0;
			for (int i = 0; i < dataList.size(); i++) {
				AdcAdData data = dataList.get(i);
				if (data.getOldPrice() > 0) {
					stockCount += data.getOldPrice();
				} else {
					stockCount++;
				}
			}

			if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.DEBUG.level()) {
				AdcLog.debug("=====広告表示後=====[" + dataList.size() + "]");
		        for(int i = 0; i < dataList.size(); i++){
		        	AdcAdData data = dataList.get(i);
		            AdcLog.debug("articleId[" + data.getArticleId() + "],aspCount[" + data.getPrice() + "],Counter[" + data.getOldPrice() + "]");
		        }
			}
			AdcLog.debug("stockCount:" + stockCount);

			// Asks for the next page when one or fewer showings remain; the request task skips
			// this if a request is already running.
			if(stockCount <= 1 && mainTimer != null){
				mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);
			}

			// From here on, RandomAdTimerTask applies the countdown and the listener gets
			// onAdcBannerDidReceiveAd.
			isRandomAdStart = true;
		}
	}

	/**
	 * Runs on the Timer thread and posts its work to mHandler. With adReload at 30, after a reset
	 * to 30 the next 29 ticks return early, and the 30th drops the count to 0, resets it and shows
	 * an ad. With adReload at 0 every run shows an ad.
	 */
	private class RandomAdTimerTask extends TimerTask {
		private final Object lock = new Object();

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isPause) {
						AdcLog.debug("RandomAdTimerTask pause!!!!");
						return;
					}

					randomAdCount--;
					// Java's % keeps the sign, so -5, -10 and so on also log.
					if (randomAdCount % 5 == 0) {
						AdcLog.debug("randomAdCount:" + randomAdCount);
					}

					if (isRandomAdStart) {
						if (randomAdCount > 0) {
							return;
						} else {
							randomAdCount = adReload;
						}
					}

					synchronized (lock) {
						randomAd();
					}
				}
			});
		}
	}

	/**
	 * Runs on the Timer thread and posts to mHandler; it skips while paused or while a request is
	 * already running.
	 */
	private class RequestBannerListDataTimerTask extends TimerTask {
		private final Object lock = new Object();

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isPause) {
						AdcLog.debug("RequestBannerListDataTimerTask pause!!!!");
						return;
					}

					if (isJsonRequest) {
						AdcLog.debug("JSONリクエスト中...");
						return;
					}

					// Set before the request so that tasks scheduled meanwhile skip; each request
					// callback clears it.
					isJsonRequest = true;
					synchronized (lock) {
						requestData();
					}
				}
			});
		}
	}
}
