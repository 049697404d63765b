/*
 * Fetches ad data lists, sends impressions, loads ad icons and opens ad links, all through one
 * AdcXmlController and one AdcConfig. Every constructor settles the config's properties suffix and
 * then calls init. init builds the XML controller, logs stored conversion data and starts a
 * background thread that asks that controller for a wall impression. Lists are fetched by async
 * tasks, or synchronously off the UI thread, and are then read back through the XML controller.
 * openLink uses that list to map a store package id to an ad's link URL.
 */
package net.talterel.sdk;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.task.AdcImageDownloadTask;
import net.talterel.sdk.task.AdcImpressionTask;
import net.talterel.sdk.task.AdcWallImpressionTask;
import net.talterel.sdk.task.AdcXMLRequestAsyncTask;
import net.talterel.sdk.task.AdcXMLRequestAsyncTaskWithListActivity;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.ImageCache;
import net.talterel.sdk.util.StringSerializer;
import net.talterel.sdk.util.StringUtils;
import net.talterel.sdk.xml.AdcXmlController;

public final class AdcController implements AdcConstants {

	/**
	 * Chooses the properties suffix in the two-argument constructor: DEFAULT and OPTIONAL1 to
	 * OPTIONAL19 each map to the PropertiesNumberEnum entry with the same number.
	 */
	public enum OptionalPropertiesType {
		DEFAULT,
		OPTIONAL1,
		OPTIONAL2,
		OPTIONAL3,
		OPTIONAL4,
		OPTIONAL5,
		OPTIONAL6,
		OPTIONAL7,
		OPTIONAL8,
		OPTIONAL9,
		OPTIONAL10,
		OPTIONAL11,
		OPTIONAL12,
		OPTIONAL13,
		OPTIONAL14,
		OPTIONAL15,
		OPTIONAL16,
		OPTIONAL17,
		OPTIONAL18,
		OPTIONAL19,
	};

	/**
	 * Set only by init; setConfig copies two fields into this object rather than replacing it.
	 */
	private AdcConfig config = null;

	private AdcXmlController xmlCtrl;

	/**
	 * Stored and returned as is; nothing else in this class reads it.
	 */
	private Object pointReceiveObject;

	/**
	 * Stays null until setWallImpUrl is called.
	 */
	private String wallImpUrl = null;

	/**
	 * Same steps as setup: record the context, then run the security check, which may throw.
	 */
	public static void initialize(Context context) throws AdcSecurityException {
		AdcUtils.setContext(context);
		AdcUtils.checkSecurity();
	}

	public static void setup(Context context) throws AdcSecurityException {
		AdcUtils.setContext(context);
		AdcUtils.checkSecurity();
	}

	/**
	 * xmlCtrl must be built before the thread starts, because WallImpSendThread reads it through
	 * getXmlController. The result of getIDFA is discarded here.
	 */
	private void init(AdcConfig config) {
		this.config = config;
		this.xmlCtrl = new AdcXmlController(this);

		AdcUtils.getIDFA();
		printConversionDataList(AdcUtils.getContext());
		resetConversionPreferences();

		Thread t = new Thread(new WallImpSendThread());
		t.start();
	}

	/**
	 * Always uses the DEFAULT suffix.
	 */
	public AdcController() {
		AdcConfig config = new AdcConfig();
		config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.DEFAULT
				.getSuffix());
		this.init(config);
	}

	public AdcController(AdcConfig config) {
		this.init(config);
	}

	/**
	 * A null config is replaced with a new one, while a passed config has its suffix overwritten
	 * in place. A null type makes the switch throw NullPointerException.
	 */
	public AdcController(OptionalPropertiesType type, AdcConfig config) {
		if( config == null ){
			config = new AdcConfig();
		}

		switch (type) {
		case OPTIONAL1:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE1
					.getSuffix());
			break;
		case OPTIONAL2:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE2
					.getSuffix());
			break;
		case OPTIONAL3:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE3
					.getSuffix());
			break;
		case OPTIONAL4:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE4
					.getSuffix());
			break;
		case OPTIONAL5:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE5
					.getSuffix());
			break;
		case OPTIONAL6:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE6
					.getSuffix());
			break;
		case OPTIONAL7:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE7
					.getSuffix());
			break;
		case OPTIONAL8:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE8
					.getSuffix());
			break;
		case OPTIONAL9:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE9
					.getSuffix());
			break;
		case OPTIONAL10:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE10
					.getSuffix());
			break;
		case OPTIONAL11:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE11
					.getSuffix());
			break;
		case OPTIONAL12:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE12
					.getSuffix());
			break;
		case OPTIONAL13:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE13
					.getSuffix());
			break;
		case OPTIONAL14:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE14
					.getSuffix());
			break;
		case OPTIONAL15:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE15
					.getSuffix());
			break;
		case OPTIONAL16:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE16
					.getSuffix());
			break;
		case OPTIONAL17:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE17
					.getSuffix());
			break;
		case OPTIONAL18:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE18
					.getSuffix());
			break;
		case OPTIONAL19:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.OPTIONAL_FILE19
					.getSuffix());
			break;
		default:
			config.setPropertiesSuffix(AdcConstants.PropertiesNumberEnum.DEFAULT
					.getSuffix());
			break;
		}
		this.init(config);
	}

	/**
	 * Delegates with a null config, so a fresh AdcConfig is built.
	 */
	public AdcController(OptionalPropertiesType type) {
		this(type, null);
	}

	/**
	 * The context is updated only for an Activity, but the listener is set for any object. The
	 * network check comes last, so the listener stays registered even when the exception is
	 * thrown.
	 */
	public void setActivity(Object activity)
			throws AdcInitNotReachableNextworkExcepsion {
		if (activity instanceof Activity) {
			AdcUtils.setContext((Activity) activity);
		}

		xmlCtrl.setXMLRequestListener(activity);

		if (!AdcUtils.isNextworkConnected()) {
			throw new AdcInitNotReachableNextworkExcepsion();
		}
	}

	public void setPointReceiveListener(Object object) {
		pointReceiveObject = object;
	}

	public Object getPointReceiveListener() {
		return pointReceiveObject;
	}

	/**
	 * Copies only sad and suid; the suffix and every other setting stay as they were. A null
	 * argument throws NullPointerException.
	 */
	public void setConfig(AdcConfig config) {
		this.config.setSad(config.getSad());
		this.config.setSuid(config.getSuid());
	}

	public AdcConfig getConfig() {
		return this.config;
	}

	/**
	 * When the network is unreachable, a listener that implements AdcNetworkNotifyListener is
	 * notified, but the request task still runs.
	 */
	public void requestDataList(Object obj) {
		AdcLog.verbose("requestDataList Async object:"+Build.VERSION.SDK_INT);

		try {
			setActivity( obj );
		} catch (AdcInitNotReachableNextworkExcepsion e2) {
			if (obj instanceof AdcNetworkNotifyListener) {
				AdcNetworkNotifyListener notifyListener =
					(AdcNetworkNotifyListener) obj;
				notifyListener.onAdcRequestNotReachableStatusError();
			}
		}

		AdcXMLRequestAsyncTask task = new AdcXMLRequestAsyncTask(AdcController.this);
		task.execute();
	}

	/**
	 * Blocks until the XML controller returns the list. It throws when AdcUtils.isCurrent()
	 * reports the calling thread as the UI thread.
	 */
	public ArrayList<AdcAdData> requestDataList() throws AdcSecurityException {
		if (AdcUtils.isCurrent()) {
			AdcLog.debug("UIスレッドからの呼び出し");
			throw new AdcSecurityException("It can not be used on the UI thread.");
		}

		AdcLog.debug("別スレッドからの呼び出し");
		return xmlCtrl.request();
	}

	/**
	 * Unlike the Object overload, this does not call setActivity, so neither the context nor the
	 * listener changes.
	 */
	public void requestDataList(ListActivity act, ArrayAdapter<AdcAdData> ada,
			ProgressBar progress) {

		AdcXMLRequestAsyncTaskWithListActivity task = new AdcXMLRequestAsyncTaskWithListActivity(AdcController.this, act, ada, progress);
		task.execute();
	}

	public void resetDataList() {
		xmlCtrl.reset();
	}

	public ArrayList<AdcAdData> getAdDataList() {
		return xmlCtrl.getDataList();
	}

	public int getNextPageNumber() {
		return xmlCtrl.getNextPageNumber();
	}

	public boolean isNextAdData() {
		return xmlCtrl.isNextData();
	}

	/**
	 * Starts the viewer from the stored context and, unlike openLink, sets no intent flags and
	 * catches no exception.
	 */
	public void onClick(String link) {
		AdcLog.debug("onClick start." + link);

		Uri uri = Uri.parse(link);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		AdcUtils.getContext().startActivity(i);
	}

	public void sendImpression(AdcAdData data) {
		AdcImpressionTask imp = new AdcImpressionTask(this);
		imp.execute(data);
	}

	/**
	 * Runs AdcWallImpressionTask.execute on a new thread rather than the caller's.
	 */
	public void sendWallImpression() {
		Thread t = new Thread(new AdcWallImpSendThread(this));
		t.start();
	}

	public String getWallImpUrl() {
		return this.wallImpUrl;
	}

	public void setWallImpUrl(String impUrl) {
		this.wallImpUrl = impUrl;
	}

	/**
	 * On a cache hit the bitmap is set at once; on a miss a download task bound to imageView is
	 * started.
	 */
	public void setAppIcon(ImageView imageView, String imageUrl) {
		Bitmap image = ImageCache.getImage(imageUrl);
		if (image == null) {
			AdcImageDownloadTask task = new AdcImageDownloadTask(imageView);
			task.execute(imageUrl);
		} else {
			imageView.setImageBitmap(image);
		}
	}

	final class AdcWallImpSendThread implements Runnable {
		private AdcController ctlr = null;

		public AdcWallImpSendThread(AdcController ctlr) {
			this.ctlr = ctlr;
		}

		public void run() {
			AdcWallImpressionTask imp = new AdcWallImpressionTask(ctlr);
			imp.execute();
		}
	}

	/**
	 * Started once by init; it reaches the enclosing controller's xmlCtrl.
	 */
	final class WallImpSendThread implements Runnable {
		public void run() {
			getXmlController().requestWallImp();
		}
	}

	private void resetConversionPreferences() {
	}

	public AdcXmlController getXmlController() {
		return xmlCtrl;
	}

	/**
	 * Runs only at DEBUG level or lower. Index 0 reads "__TALTEREL_CONVERSION_DATA__" and 1..19 add
	 * the number, e.g. i=3 reads "__TALTEREL_CONVERSION_DATA__3". Each stored value is deserialized
	 * as an AdcConversionData.
	 */
	private void printConversionDataList(Context context) {
		// Returns early whenever the log level is above DEBUG.
		if( AdcConstants.ADC_LOG_LEVEL > AdcLog.LOG_LEVEL.DEBUG.level() ) {
			return;
		}

		SharedPreferences pre;
		Map<String, ?> map;
		Set<? extends Map.Entry<String, ?>> entrySet;
		Object value;

		for (int i = 0; i < PROPERTIES_COUNT; i++) {
			StringBuffer key = new StringBuffer(CONVERSION_PREFERRENCES_FILE_NAME);
			if (i > 0) {
				key.append(Integer.toString(i));
			}
			AdcLog.verbose("CONVERSION_PREFERRENCES_FILE_NAME:" + key.toString());
			AdcLog.verbose("===== printConversionDataList start[" + i + "] =====");
			pre = context.getSharedPreferences(key.toString(), Context.MODE_PRIVATE);
			map = pre.getAll();

			entrySet = map.entrySet();
			for (Map.Entry<String, ?> entry : entrySet) {
				value = entry.getValue();
				try {
					AdcConversionData cv = (AdcConversionData) StringSerializer.deserialize((String) value);
					AdcLog.verbose(cv.toString());
				} catch (ClassNotFoundException e) {
					AdcLog.error(e.getLocalizedMessage());
				}
			}

			AdcLog.verbose("===== printConversionDataList end[" + i + "] =====");
		}
	}

	/**
	 * With an IDFA the result is the web parameters plus "&idfa=X&raw_idfa=Y"; without one it
	 * equals getRecwr().
	 */
	public String getRecwrPlus() {
		String idfa = AdcUtils.getIDFA();
		if (idfa != null) {
			return AdcUtils.getWebParameterString(config) + "&idfa=" + idfa + "&raw_idfa=" +AdcUtils.getIDFARaw();
		} else {
			return AdcUtils.getWebParameterString(config);
		}
	}

	public String getRecwr() {
		return AdcUtils.getWebParameterString(config);
	}

	/**
	 * Returns false for an empty URL and for any URL that is not a market link after conversion.
	 * Every market link returns true, even when no activity could be started.
	 */
	public boolean openLink(String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}

		String tmpUrl = url;

		if (tmpUrl.startsWith("https://play.google.com/store/apps/")) {
			String regex = "https://play.google.com/store/apps/";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(tmpUrl);
			tmpUrl = m.replaceFirst("market://");
			AdcLog.verbose("convert URL:" + url + " -> " + tmpUrl);
		}

		if (tmpUrl.startsWith("market://")) {
			try{
				// Each dot matches any character, so "details?id=com.example.app" captures
				// "com.example.app". The lazy group anchored at $ runs to the end, so any later
				// query text is captured too.
				String regexMId = "details.id.(.*?)$";
				Pattern patMId = Pattern.compile(regexMId, Pattern.DOTALL);
				Matcher matchMId = patMId.matcher(tmpUrl);
				if( matchMId.find() ){
					String marketId =  matchMId.group(1);
					AdcLog.verbose("search marketId:" + marketId);
					// A matching ad's link URL is opened and the loop stops. The "data not found"
					// line is logged after the loop whether or not a match was found.
					ArrayList<AdcAdData> list = getAdDataList();
					for (int i = 0; i < list.size(); i++) {
						AdcAdData data = list.get(i);
						if( marketId.equals(data.getMarketId()) ){
							AdcLog.verbose("data found:" + marketId +",url:" +data.getLinkUrl());
							Uri uri;
			
							uri = Uri.parse(data.getLinkUrl());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								// FLAG_ACTIVITY_NEW_TASK lets the launch work when the stored
								// context is not an Activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								AdcUtils.getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								AdcLog.error(e.getLocalizedMessage());
							}
							break;
						}
					}
					AdcLog.verbose("data not found:" + marketId);
				}
			}catch(Exception e){
				AdcLog.error(e.getLocalizedMessage());
			}

			// The market URL itself is opened as well, whether or not an ad matched above.
			Uri uri;
			uri = Uri.parse(tmpUrl);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AdcUtils.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AdcLog.error(e.getLocalizedMessage());
			}
			return true;
		}

		return false;
	}

	/**
	 * The rate is read under the app media id, with DISPLAY_RATE_DEFAULT_SECOND when none is
	 * stored. nextInt(100) yields 0 to 99, so a rate of 30 passes for draws 0 to 29, about 30
	 * percent. 100 always passes, and 0 or less never does.
	 */
	public boolean canDisplayed() {

		SharedPreferences data = AdcUtils.getContext().getSharedPreferences(DISPLAY_RATE_FILE_NAME, Context.MODE_PRIVATE);
		int rate = data.getInt(AdcUtils.getAppMediaId(getConfig()), DISPLAY_RATE_DEFAULT_SECOND);
		Random r = new Random();
		int rengeRandom = r.nextInt(100);
		if( rengeRandom < rate || rate == 100 ){
			AdcLog.verbose("アタリ rengeRandom:"+rengeRandom+" < "+rate);
			return true;
		}else{
			AdcLog.verbose("ハズレ rengeRandom:"+rengeRandom+" < "+rate);
			return false;
		}
	}
}
