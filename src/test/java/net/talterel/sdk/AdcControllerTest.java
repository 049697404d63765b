/*
 * Checks how a controller opens links, sends impression beacons only once, and shows app icons
 * through the image cache. It also checks that display follows the rate the server sets.
 */
package net.talterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.util.AdcUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * Links, impressions, app icons and the display rate.
 */
public class AdcControllerTest extends StandInTest {

	@Test
	public void openLinkOpensTheStoreAndTheMatchingAdsLink() throws Exception {
		ad("a1");
		save();
		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		ShadowApplication shadow = shadowOf(app);

		// A store URL for a listed ad's package starts two activities and returns true.
		assertTrue(ctlr.openLink("https://play.google.com/store/apps/details?id=app.a1"));
		// the most recent first: the store, after the ad's own link
		assertEquals("market://details?id=app.a1", shadow.getNextStartedActivity().getDataString());
		assertEquals(ctlr.getAdDataList().get(0).getLinkUrl(),
				shadow.getNextStartedActivity().getDataString());

		// An empty URL, or one matching no listed ad, returns false and starts nothing.
		assertFalse(ctlr.openLink(""));
		assertFalse(ctlr.openLink("http://localhost/page"));
		assertNull(shadow.getNextStartedActivity());

		// a host clicks from its activity
		ctlr.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		ctlr.onClick("http://localhost/page");
		Intent opened = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/page", opened.getDataString());
	}

	@Test
	public void impressionsAreSentOnce() throws Exception {
		ad("a1");
		save();
		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		AdcAdData ad = ctlr.getAdDataList().get(0);

		ctlr.sendImpression(ad);
		until(ad::isImpSend);
		// The first call sends one beacon with site and euid, and flags the ad as sent.
		assertEquals(1, requests("localhost/beacon/a1?_site=1001&_euid=").size());
		ctlr.sendImpression(ad);
		ctlr.sendWallImpression();
		// Waiting for the wall beacon leaves time for a repeated ad beacon to show up before the
		// count.
		until(() -> requests("localhost/wall?").size() == 1);
		settle();
		assertEquals(1, requests("localhost/beacon/a1?").size());
	}

	@Test
	public void anAppIconIsShownAfterItsDownloadAndThenFromTheCache() throws Exception {
		AdcController ctlr = ready(new AdcController());
		String url = "http://localhost/banner.png?icon";
		ImageView first = new ImageView(app);
		ctlr.setAppIcon(first, url);
		until(() -> first.getDrawable() != null);
		assertEquals(1, requests(url.substring(7)).size());

		ImageView second = new ImageView(app);
		ctlr.setAppIcon(second, url);
		// The second view is filled at once from the cache, 320 wide, with no new request.
		assertNotNull(second.getDrawable());
		assertEquals(320, second.getDrawable().getIntrinsicWidth());
		assertEquals(1, requests(url.substring(7)).size());
	}

	@Test
	public void canDisplayedFollowsTheServersRate() throws Exception {
		data.getJSONObject("config").put("rate", 0);
		save();
		AdcController ctlr = ready(new AdcController());
		for (int i = 0; i < 20; i++) {
			// With a rate of 0, no call may say yes in 20 tries.
			assertFalse(ctlr.canDisplayed());
		}

		data.getJSONObject("config").put("rate", 100);
		save();
		ctlr = new AdcController();
		// A copy that stays final, since the lambda cannot capture the reassigned ctlr.
		AdcController next = ctlr;
		until(next::canDisplayed);
		// The rate read from the server is kept in preferences under the app's media id.
		assertEquals(100, app.getSharedPreferences("ADC_DISPLAY_RATE", 0)
				.getInt(AdcUtils.getAppMediaId(ctlr.getConfig()), -1));
	}
}
