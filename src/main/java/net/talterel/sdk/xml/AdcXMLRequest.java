/*
 * Fetches an ad feed over HTTP and turns its XML into a filtered list of ad records, one record
 * per "ad" element. parse downloads the whole body into memory, then walks it with a pull parser,
 * filling a record between each opening and closing "ad" tag. On each closing tag it decides
 * whether to keep the record. The instance keeps state between calls: the article ids already
 * returned and a running count of kept ads that is capped by the app list size. The three count
 * getters report on the most recent parse.
 */
package net.talterel.sdk.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * XML解析クラスです。
 */

final class AdcXMLRequest {
	/**
	 * Article ids returned by earlier parse calls on this instance, so an ad already handed out is
	 * not returned again.
	 */
	private ArrayList<String> loadDataList;
	public ArrayList<AdcAdData> parse(String url) throws AdcXMLRequestErrorExcepsion, AdcXMLRequestTimeoutExcepsion {
		// The running load count is reset only when it exactly equals the list size. With a size
		// of 10, a call that kept 10 ads lets the next call start from 0. If the last call stopped
		// at 7, the next call can keep only 3 more.
		if(xmlLoadCount == AdcUtils.getAppListCount()) {
			xmlLoadCount = 0;
		}
		xmlRecordCount = 0;
		xmlSkipCount = 0;
		ArrayList<AdcAdData> dataList = new ArrayList<AdcAdData>();
		XmlPullParser xmlPullParser = Xml.newPullParser();
		byte[] char_data = null;
		InputStream is = null;
		ByteArrayOutputStream bos =  null;
		// The client is created before the try block so the finally block can always shut down its
		// connection manager.
		DefaultHttpClient httpClient = new AdcHttpClient();

		try{
			HttpGet request = new AdcHttpGet(url);
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			AdcLog.debug("HTTP Status code:"+statusCode);
			// Any status other than 200 is raised as a request error, which the generic catch
			// below wraps again.
			switch(statusCode){
			case 200:
				break;
			default:
				AdcLog.error("HTTP Status code:"+statusCode);
				throw new AdcXMLRequestErrorExcepsion("Http Status Error:"+statusCode);
			}
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			bos =  new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// The body is fully buffered before parsing, so the network part is finished before
			// any XML is read.
			while((len=is.read(buffer))!=-1){
				bos.write(buffer, 0, len);
			}
			char_data = bos.toByteArray();
			// An empty body is not an error. It gives an empty list, and the finally block still
			// runs first.
			if(char_data.length==0){
				return dataList;
			}
		} catch (SocketTimeoutException e) {
			// Timeouts get their own exception type, so callers can tell them apart from other
			// request failures.
			AdcLog.error("SocketTimeoutException", e);
			throw new AdcXMLRequestTimeoutExcepsion(e);
		} catch (Exception t) {
			AdcLog.error("xmk request error:"+t);
			throw new AdcXMLRequestErrorExcepsion(t);

		}finally{
			// Close failures are only logged, so they never hide the result or an exception
			// already in flight.
			try {
				if(is!=null){
					is.close();
				}
				if(bos!=null){
					bos.close();
				}
			} catch (Exception e2) {
				AdcLog.error(e2.getMessage());
			}
			httpClient.getConnectionManager().shutdown();

		}
		try{
			// The buffered bytes are always decoded as UTF-8.
			String s = new String(char_data, "UTF-8");
			xmlPullParser.setInput(new StringReader(s));
			AdcAdData recode = null;
			boolean loopflag = false;
			boolean deliveredFlag = true;
			int evtType = xmlPullParser.getEventType();
			while((evtType!=XmlPullParser.END_DOCUMENT)){
				// Set once the root "ads" closes. It is checked after next() has already advanced,
				// so nothing after the root is parsed.
				if(loopflag) break;
				String tag_name = null;

				switch(evtType){
				case XmlPullParser.START_TAG:
					tag_name = xmlPullParser.getName();
					// Each "ad" start begins a fresh record and makes it deliverable again,
					// because the flag carries no value over from the previous ad.
					if(tag_name.equalsIgnoreCase(AdcXMLRequest.AD)){
						recode = new AdcAdData();
						deliveredFlag = true;
					}else{
						// Field tags that appear before the first "ad" are ignored.
						if(!(recode==null)){
							if(tag_name.equalsIgnoreCase(AdcXMLRequest.ARTICLE_ID)){
								recode.setArticleId(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.APP_ID)){
								recode.setAppId(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.MARKET_ID)){
								recode.setMarketId(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.TITLE)){
								recode.setTitle(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.DESCRIPTION)){
								recode.setDescription(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.DETAIL)){
								recode.setDetail(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.CV_CONDITION)){
								recode.setCvCondition(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.LINK_URL)){
								recode.setLinkUrl(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.MARKET_DISPLAY)){
								recode.setMarketName(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.TYPE)){
								recode.setType(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.IMAGE_ICON)){
								recode.setImageIcon(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.APP_SEARCHER)){
								recode.setAppSearcher(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.REWARD)){
								recode.setReward(new Integer(xmlPullParser.nextText()));
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.POINT)){
								// The point is parsed as an integer and then widened to float.
								// Non-numeric text in this field or in the other numeric fields
								// raises an exception, which ends the whole parse as a request
								// error.
								recode.setPoint(new Integer(xmlPullParser.nextText()).floatValue());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.CATEGORY)){
								recode.setCategory(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.CATEGORY_ID)){
								recode.setCategoryId(new Integer(xmlPullParser.nextText()));
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.IMP_URL)){
								recode.setImpUrl(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.PRICE)){
								recode.setPrice(new Integer(xmlPullParser.nextText()));
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.OLD_PRICE)){
								recode.setOldPrice(new Integer(xmlPullParser.nextText()));
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.STORE_APP_SEARCHER)){
								//マーケットからのリンクを表示してもよいか
								deliveredFlag = AdcUtils.canDeliveredAdData(xmlPullParser.nextText());
							}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.NO_SEND_CV)){
								//CV発生ボタンの処理
								recode.setConversionActionType(xmlPullParser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag_name = xmlPullParser.getName();
					if(tag_name.equalsIgnoreCase(AdcXMLRequest.AD)){
						if(recode!=null){
							// Counts every closed ad, including those later skipped as duplicates,
							// over the limit, or not deliverable.
							xmlRecordCount++;
							if(isLoadedAdData(recode.getArticleId())){
								break;
							}
							// Only ads dropped because the limit was reached add to the skip
							// count. Duplicate, undeliverable and installed ads are dropped
							// without being counted here.
							if(xmlLoadCount>=AdcUtils.getAppListCount()){
								xmlSkipCount++;
								break;
							}
							if(!deliveredFlag){
								AdcLog.debug("deivered NG:"+recode.getTitle());
								break;
							}
							// This local value keeps the package check result. The override to
							// true below changes the record but not this variable, so an ad that
							// is marked installed only because its conversion was sent still
							// passes the installed check further down.
							boolean installed = AdcUtils.isPackageInstalled(recode.getAppSearcher());
							recode.setInstalled(installed);

							//conversion data check
							if(AdcConversionController.isSendedConversionData(recode)){
								//CV済みはインストール済みと見なす
								recode.setInstalled(true);
							}

							//conversion data save
							if(!AdcConversionController.isSavedConversionData(recode)){
								// Conversion data is saved before the installed filter runs, so
								// installed ads that are then dropped are saved too.
								AdcConversionController.saveConversionData(recode);
							}
							if(installed){
								if(!AdcUtils.useInstalledListItem()){
									break;
								}
							}
							// Only ads that pass every check count toward the limit and are
							// remembered as already loaded.
							xmlLoadCount++;
							dataList.add(recode);
							loadDataList.add(recode.getArticleId());
						}
					}else if(tag_name.equalsIgnoreCase(AdcXMLRequest.ADS)){
						loopflag = true;
					}
					break;
				}
				// Advancing happens after the switch, so the nextText() calls above have already
				// moved the parser past each field's end tag.
				evtType = xmlPullParser.next();
			}
		}catch(Exception e){
			// Any parse failure discards all records gathered so far. The counters and the
			// loaded-id list keep whatever they were updated with before the failure.
			AdcLog.error("xml parse exception",e);
			throw new AdcXMLRequestErrorExcepsion(e);
		}
		return dataList;
	}
	private boolean isLoadedAdData(String articleId) {
		return loadDataList.contains(articleId);
	}
	/**
	 * Counts ad elements closed in the last parse.
	 */
	protected int getXmlRecordCount() {
		return xmlRecordCount;
	}
	/**
	 * Not reset by parse unless it reached the limit, so it can include ads from earlier calls.
	 */
	protected int getXmlLoadCount() {
		return xmlLoadCount;
	}
	/**
	 * Counts ads dropped in the last parse because the limit was already reached.
	 */
	protected int getXmlSkipCount() {
		return xmlSkipCount;
	}
	public AdcXMLRequest(){
		loadDataList = new ArrayList<String>();
	}
	private int xmlRecordCount = 0;
	private int xmlLoadCount = 0;
	private int xmlSkipCount = 0;
	/**
	 * Tag names are matched without regard to case.
	 */
	private static final String ADS = "ads"; //root
	private static final String AD = "ad";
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
}
