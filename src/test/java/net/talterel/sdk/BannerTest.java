/*
 * Checks banners end to end: the HTML built for image and script ads, and the failure reported for
 * each case. It also checks the query each type adds to its list request, impression beacons,
 * manual requests with no timer, serializing an ad with its banners, and rotation that pause stops
 * and load resumes.
 */
package net.talterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.util.Arrays;

import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcBannerData;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringSerializer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

/**
 * Banners.
 */
public class BannerTest extends StandInTest {

	private final Events events = new Events();
	private AdcBanner banner;

	/** A banner whose controller has read its first response. */
	private AdcBanner banner(AdcBanner.BannerType type) throws Exception {
		banner = new AdcBanner(events, type);
		until(() -> app.getSharedPreferences("ADC_AD_RELOAD", 0).contains("1001"));
		return banner;
	}

	@After
	public void stopBanner() {
		if (banner != null) {
			banner.stop();
		}
	}

	@Test
	public void loadsAnImageBanner() throws Exception {
		ad("b1");
		save();
		// The type tag set here comes back on the banner data.
		banner(AdcBanner.BannerType.BANNER).setTypeTag("top");
		banner.load();
		until(() -> !events.seen.isEmpty());
		assertEquals("finish b1", events.seen.get(0));

		AdcBannerData shown = events.banners.get(0);
		String link = "http://localhost/click?banner=b1&raw_idfa=" + AdcUtils.getIDFARaw();
		assertEquals(link, shown.getLinkUrl());
		assertEquals("top", shown.getTypeTag());
		assertFalse(shown.isJS());
		// An image banner uses width 320 and wraps the image, as a base64 PNG data URI, in a link
		// whose & signs are escaped as &amp;.
		assertTrue(shown.getHtml(), shown.getHtml().contains("var chk_size = 320;"));
		assertTrue(shown.getHtml().contains("<a href=\"" + link.replace("&", "&amp;")
				+ "\" target=\"_blank\"><img src=\"data:image/png;base64,"));
		// Banner type BANNER adds &_b=only& to its list request.
		assertTrue(requests("_count=5&_format=json").get(0).contains("&_b=only&"));
		until(() -> requests("localhost/beacon/banner/b1?_site=1001").size() == 1);
	}

	@Test
	public void aScriptAdBuildsItsHtmlFromItsTag() throws Exception {
		ad("s1").put("type", "3").put("tag", "<script>show()</script>").put("asp_name", "Shop \"A\"")
				.put("base_url", "http://localhost/base").put("rectangle", new JSONArray());
		save();
		banner(AdcBanner.BannerType.RECTANGLE_BANNER).load();
		until(() -> !events.seen.isEmpty());

		AdcBannerData shown = events.banners.get(0);
		assertTrue(shown.isJS());
		assertEquals("http://localhost/base", shown.getBaseURL());
		// A rectangle uses width 300, and quotes in the shop name are escaped, so Shop "A" becomes
		// "Shop \"A\"".
		assertTrue(shown.getHtml(), shown.getHtml().contains("var chk_size = 300;\n"
				+ "var chk_asp_name = \"Shop \\\"A\\\"\";"));
		assertTrue(shown.getHtml().contains("\n<script>show()</script>\n</div>"));
		// A rectangle adds &_r=only&, and the script ad's beacon has no banner/ segment.
		assertTrue(requests("_count=5&_format=json").get(0).contains("&_r=only&"));
		until(() -> requests("localhost/beacon/s1?").size() == 1);
	}

	@Test
	public void failuresAreReported() throws Exception {
		ad("plain").remove("banner");
		save();
		banner(AdcBanner.BannerType.BANNER).load();
		until(() -> !events.seen.isEmpty());
		// An ad with no banner list gives ERROR_NOT_FOUND.
		assertEquals(AdcBanner.BannerFailResult.ERROR_NOT_FOUND, events.seen.get(0));
		banner.stop();

		ad("bmp").getJSONArray("banner").getJSONObject(0).put("image_url", "http://localhost/banner.bmp");
		save();
		events.seen.clear();
		banner(AdcBanner.BannerType.BANNER).load();
		until(() -> !events.seen.isEmpty());
		// A .bmp image gives ERROR_NO_SUPPORT_IMAGE.
		assertEquals(AdcBanner.BannerFailResult.ERROR_NO_SUPPORT_IMAGE, events.seen.get(0));
		banner.stop();
		settle();

		// Counted before the network goes, so no list request may be sent while offline, and every
		// event must be ERROR_NETWORK.
		int lists = requests("_count=5&_format=json").size();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		events.seen.clear();
		banner.load();
		until(() -> !events.seen.isEmpty());
		settle();
		for (Object event : events.seen) {
			assertEquals(AdcBanner.BannerFailResult.ERROR_NETWORK, event);
		}
		assertEquals(lists, requests("_count=5&_format=json").size());
	}

	@Test
	public void aBannerWithNoTimerStillTakesItsAnswers() throws Exception {
		ad("b1");
		save();
		banner(AdcBanner.BannerType.BANNER).requestData();
		// the only ad shown leaves no stock, and there is no timer to ask for the next page
		until(() -> {
			banner.randomAd();
			return !events.seen.isEmpty();
		});
		assertEquals("finish b1", events.seen.get(0));

		// the empty second page is taken, and its answer ends with the conversion pass
		settle();
		// Installing app.b1 gives the conversion pass a record to report.
		install("app.b1");
		banner.requestData();
		until(() -> !requests("/ad/p/cv").isEmpty());
	}

	@Test
	public void anAdWithItsBannerListCanBeSerialized() throws Exception {
		ad("b1");
		save();
		AdcController ctlr = ready(new AdcController());
		// Setting a banner type first makes the listed ads carry their banner lists.
		ctlr.getXmlController().setBannerType(AdcBanner.BannerType.BANNER);
		request(ctlr);
		// A round trip through a string keeps the article id.
		String serialized = StringSerializer.serialize(ctlr.getAdDataList().get(0));
		assertEquals("b1", ((AdcAdData) StringSerializer.deserialize(serialized)).getArticleId());
	}

	@Test
	public void adReloadRotatesTheAdsUntilPaused() throws Exception {
		data.getJSONObject("config").put("ad_reload", 1);
		ad("r1");
		ad("r2");
		save();
		banner(AdcBanner.BannerType.BANNER).load();
		// With ad_reload at 1, the first ad arrives as finish and the next rotation as receive.
		until(() -> events.seen.size() >= 2);
		assertTrue(events.seen.get(0).toString().startsWith("finish r"));
		assertTrue(events.seen.get(1).toString().startsWith("receive r"));

		banner.pause();
		settle();
		int shown = events.seen.size();
		// A 2.5 s wait after pause must add no events; load then starts the rotation again.
		Thread.sleep(2500);
		settle();
		assertEquals(shown, events.seen.size());
		banner.load();
		until(() -> events.seen.size() > shown);
	}
}
