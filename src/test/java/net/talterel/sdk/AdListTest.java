/*
 * Checks the controller's ad list against the server's answers: paging and reset, and filling a
 * ListActivity. It also checks the outcome reported for no network or bad data, the blocking
 * call's thread rule, dropping repeats, installed apps and missing stores, and the user parameters
 * sent from a config.
 */
package net.talterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.util.AdcUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The ad list, its paging and the rules on the way.
 */
public class AdListTest extends StandInTest {

	/**
	 * Five ads in pages of three. The first request lists a1 to a3 and points at page 2. The
	 * second asks for _page=2&_count=3, appends a4 and a5, and leaves no next page. A reset
	 * empties the list, so page 1 comes again.
	 */
	@Test
	public void listsPageByPageAndResets() throws Exception {
		for (String id : new String[] {"a1", "a2", "a3", "a4", "a5"}) {
			ad(id);
		}
		save();
		AdcController ctlr = ready(new AdcController());

		assertEquals(Arrays.asList("success"), request(ctlr).seen);
		assertEquals(Arrays.asList("a1", "a2", "a3"), ids(ctlr.getAdDataList()));
		assertEquals(2, ctlr.getNextPageNumber());
		assertTrue(ctlr.isNextAdData());
		AdcAdData first = ctlr.getAdDataList().get(0);
		// Each link gets the raw IDFA appended as raw_idfa.
		assertEquals("http://localhost/click?ad=a1&raw_idfa=" + AdcUtils.getIDFARaw(), first.getLinkUrl());

		request(ctlr);
		assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5"), ids(ctlr.getAdDataList()));
		assertFalse(ctlr.isNextAdData());
		assertEquals(1, requests("_page=2&_count=3").size());

		ctlr.resetDataList();
		assertTrue(ctlr.getAdDataList().isEmpty());
		assertEquals(1, ctlr.getNextPageNumber());
		request(ctlr);
		assertEquals(Arrays.asList("a1", "a2", "a3"), ids(ctlr.getAdDataList()));
	}

	@Test
	public void fillsAListActivity() throws Exception {
		ad("a1");
		ad("a2");
		save();
		AdcController ctlr = ready(new AdcController());
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		ArrayAdapter<AdcAdData> adapter = new ArrayAdapter<AdcAdData>(activity,
				android.R.layout.simple_list_item_1, ctlr.getAdDataList());
		activity.setListAdapter(adapter);
		ProgressBar progress = new ProgressBar(activity);

		ctlr.requestDataList(activity, adapter, progress);
		// A hidden progress bar marks the end of the request; the list is then enabled with both
		// rows.
		until(() -> progress.getVisibility() == View.GONE);
		assertEquals(2, activity.getListView().getCount());
		assertTrue(activity.getListView().isEnabled());
	}

	@Test
	public void noNetworkIsNotified() throws Exception {
		AdcController ctlr = ready(new AdcController());
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);

		Events events = request(ctlr);
		settle();
		// At least one event must arrive, and every one of them must be "no network".
		assertFalse(events.seen.isEmpty());
		for (Object event : events.seen) {
			assertEquals("no network", event);
		}
	}

	@Test
	public void anUnreachableServerOrAMissingFieldIsAnError() throws Exception {
		// An ad without its reward field fails the whole answer, and a stopped server fails the
		// same way.
		ad("a1").remove("reward");
		save();
		AdcController ctlr = ready(new AdcController());
		assertEquals(Arrays.asList("error"), request(ctlr).seen);

		server.stop();
		assertEquals(Arrays.asList("error"), request(ctlr).seen);
	}

	@Test
	public void theBlockingRequestRefusesTheUiThread() throws Exception {
		ad("a1");
		save();
		AdcController ctlr = ready(new AdcController());
		try {
			// On the UI thread the blocking call throws instead of waiting; a worker thread gets
			// the list back.
			ctlr.requestDataList();
			fail("called on the UI thread");
		} catch (AdcSecurityException expected) {
		}

		Future<ArrayList<AdcAdData>> worker = Executors.newSingleThreadExecutor()
				.submit((Callable<ArrayList<AdcAdData>>) ctlr::requestDataList);
		until(worker::isDone);
		assertEquals(Arrays.asList("a1"), ids(worker.get()));
	}

	@Test
	public void aLoadedArticleIsNotListedAgain() throws Exception {
		ad("a1");
		ad("a2");
		ad("a3");
		// The ads become a1, a2, a3, a1, a4. The second page of three brings a1 again and a4, and
		// only a4 is added.
		data.getJSONArray("ads").put(data.getJSONArray("ads").get(0));
		ad("a4");
		save();
		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		request(ctlr);
		assertEquals(Arrays.asList("a1", "a2", "a3", "a4"), ids(ctlr.getAdDataList()));
	}

	@Test
	public void installedAppsAreListedOnlyWhereThePropertySetSaysSo() throws Exception {
		ad("a1");
		ad("a2");
		ad("a3");
		save();
		// Packages are named app.<id> here, so this installs ad a2's app, which the default
		// controller leaves out.
		install("app.a2");

		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		assertEquals(Arrays.asList("a1", "a3"), ids(ctlr.getAdDataList()));

		// the first optional set lists installed apps and loads two at a time for site 1002
		AdcController optional = ready(new AdcController(AdcController.OptionalPropertiesType.OPTIONAL1));
		request(optional);
		assertEquals(Arrays.asList("a1", "a2"), ids(optional.getAdDataList()));
		// Listed under that set, the installed ad is flagged as installed.
		assertTrue(optional.getAdDataList().get(1).isInstalled());
		assertEquals(1, requests("_page=1&_count=2").size());
		assertTrue(requests("_page=1&_count=2").get(0).contains("_site=1002"));
	}

	@Test
	public void anAdWhoseStoreIsMissingIsDropped() throws Exception {
		// Each ad names a store package; only a1's store is installed, so a2 is dropped.
		ad("a1").put("store_app_searcher", "com.example.store");
		ad("a2").put("store_app_searcher", "com.example.other.store");
		save();
		install("com.example.store");
		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		assertEquals(Arrays.asList("a1"), ids(ctlr.getAdDataList()));
	}

	@Test
	public void setConfigSendsSuidAndSad() throws Exception {
		ad("a1");
		save();
		AdcController ctlr = ready(new AdcController());
		AdcConfig config = new AdcConfig();
		config.setSuid("user7");
		config.setSad("media9");
		ctlr.setConfig(config);
		request(ctlr);
		assertEquals(1, requests("_count=3").size());
		// suid and sad go out together, in that order.
		assertTrue(requests("_count=3").get(0).contains("&suid=user7&sad=media9"));
	}
}
