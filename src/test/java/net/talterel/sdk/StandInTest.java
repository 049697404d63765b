package net.talterel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import adserver.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcBannerData;
import net.talterel.sdk.listener.AdcBannerListener;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test as the example host app, initialized, against the ad server stand-in, serving
 * the data that the test builds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected AdServer server;
	protected JSONObject data;
	private File dataFile;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AdcController.initialize(app);
		for (String png : new String[] {"banner.png", "info.png", "info_l.png"}) {
			Files.copy(Paths.get("example", png), folder.getRoot().toPath().resolve(png));
		}
		dataFile = folder.newFile("ads.json");
		// The ads array starts empty; ad() appends to it.
		data = new JSONObject()
				.put("wall", new JSONObject().put("beacon_url", "http://localhost/wall"))
				.put("config", new JSONObject().put("ad_reload", 0).put("rate", 100))
				.put("ads", new JSONArray());
		// The file must hold valid JSON before the server can answer, since it reads the file anew
		// for each request.
		save();
		server = new AdServer(dataFile);
	}

	@After
	public void stopServer() {
		// Releases ports 80 and 443 so the next test's server can bind them again.
		server.stop();
	}

	/** Adds a listed ad with the fields that the parser requires, and a banner. */
	protected JSONObject ad(String id) throws JSONException {
		// The id is put into each URL so that requests() can tell one ad's clicks and beacons from
		// another's.
		JSONObject banner = new JSONObject().put("image_url", "http://localhost/banner.png")
				.put("link_url", "http://localhost/click?banner=" + id)
				.put("beacon_url", "http://localhost/beacon/banner/" + id);
		JSONObject ad = new JSONObject().put("article_id", id).put("type", "1")
				.put("title", "Title " + id).put("detail", "Detail " + id)
				.put("link_url", "http://localhost/click?ad=" + id)
				.put("store_app_id", "app." + id).put("app_searcher", "app." + id)
				.put("reward", 10).put("point", 5).put("category_id", 1)
				.put("beacon_url", "http://localhost/beacon/" + id)
				.put("banner", new JSONArray().put(banner));
		// Only the in-memory data changes; the server sees the ad after save().
		data.getJSONArray("ads").put(ad);
		return ad;
	}

	protected void save() throws IOException {
		// Overwrites the whole file with the current data.
		Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Requests the next page through the listener form and waits for its answer. */
	protected static Events request(AdcController ctlr) {
		Events events = new Events();
		ctlr.requestDataList(events);
		// Returns on the first callback of any kind, success or failure; fails after ten seconds
		// if none arrives.
		until(() -> !events.seen.isEmpty());
		return events;
	}

	protected static List<String> ids(List<AdcAdData> ads) {
		List<String> ids = new ArrayList<String>();
		for (AdcAdData ad : ads) {
			ids.add(ad.getArticleId());
		}
		return ids;
	}

	/** Waits until the response to the controller's own first request has been read. */
	protected AdcController ready(AdcController ctlr) {
		// Waits for the controller's app media id to appear as a key in this preferences file,
		// which the test takes as the sign that the first response was read.
		SharedPreferences rates = app.getSharedPreferences("ADC_DISPLAY_RATE", Context.MODE_PRIVATE);
		String site = AdcUtils.getAppMediaId(ctlr.getConfig());
		until(() -> rates.contains(site));
		return ctlr;
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	protected static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test once the ten-second deadline passes while the condition is still
			// false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs callbacks posted to the main thread; the sleep gives background threads time to
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Gives background work that is not awaited otherwise time to end. */
	protected static void settle() throws InterruptedException {
		// Ten rounds of 50 ms make about half a second, idling the main looper in each, with no
		// condition checked.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The requests that the stand-in has seen whose host, path and query contain the part. */
	protected List<String> requests(String part) {
		List<String> found = new ArrayList<String>();
		// Iterates a copy of the server's log, so requests that arrive meanwhile are not included.
		for (String request : server.requests()) {
			// A plain substring match: "beacon/banner/a" also matches
			// "localhost/beacon/banner/a1".
			if (request.contains(part)) {
				found.add(request);
			}
		}
		return found;
	}

	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package with Robolectric's package manager so the app sees it as
		// installed.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Records what the SDK calls back, in order. */
	protected static final class Events implements AdcXMLRequestListener,
			AdcNetworkNotifyListener, AdcBannerListener {
		/**
		 * Copy-on-write lists let the test thread read while a callback adds from another thread.
		 */
		public final List<Object> seen = new CopyOnWriteArrayList<Object>();
		public final List<AdcBannerData> banners = new CopyOnWriteArrayList<AdcBannerData>();

		public void onAdcXMLRequestSucceful() {
			seen.add("success");
		}

		public void onAdcXMLRequestTimeout(Exception e) {
			seen.add("timeout");
		}

		public void onAdcXMLRequestError(Exception e) {
			seen.add("error");
		}

		public void onAdcRequestNotReachableStatusError() {
			seen.add("no network");
		}

		public void onAdcBannerDidFinishLoad(AdcBannerData bannerData) {
			banners.add(bannerData);
			seen.add("finish " + bannerData.getArticleId());
		}

		public void onAdcBannerDidReceiveAd(AdcBannerData bannerData) {
			banners.add(bannerData);
			seen.add("receive " + bannerData.getArticleId());
		}

		public void onAdcBannerDidFailReceiveAd(AdcBanner.BannerFailResult bannerFailResult) {
			// The failure result itself is stored, not a label string.
			seen.add(bannerFailResult);
		}
	}
}
