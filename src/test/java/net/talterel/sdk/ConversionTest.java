/*
 * Checks conversion records, kept as serialized strings in the __TALTEREL_CONVERSION_DATA__
 * preferences under each article id. It covers which records a pass sends, the query of a sent
 * conversion, and the watchdog's timing. Records are written directly through saveConversionData,
 * so each case sets its own install state, price, install age, action type and sent flag.
 */
package net.talterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URLEncoder;
import java.time.Duration;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringSerializer;

import org.junit.Test;

/**
 * Conversions, saved for each listed ad and reported once its app is installed.
 */
public class ConversionTest extends StandInTest {

	private final AdcConfig config = new AdcConfig();

	private AdcConversionData stored(String id) {
		// Reads back the record the controller keeps for an article.
		String value = app.getSharedPreferences("__TALTEREL_CONVERSION_DATA__", 0).getString(id, null);
		try {
			return (AdcConversionData) StringSerializer.deserialize(value);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void save(String id, boolean installed, int price, long installedMinutesAgo,
			String actionType, boolean sent) {
		AdcConversionData record = new AdcConversionData();
		record.setArticleId(id);
		record.setPackageName("app." + id);
		record.setInstalled(installed);
		record.setPrice(price);
		// Zero leaves the first install time unset; otherwise minutes become milliseconds, so 121
		// sets it 7,260,000 ms before now.
		if (installedMinutesAgo > 0) {
			record.setFirstInstallTime(System.currentTimeMillis() - installedMinutesAgo * 60000);
		}
		record.setConversionActionType(actionType);
		record.setConversionSended(sent);
		AdcConversionController.saveConversionData(record, config);
	}

	@Test
	public void aListedAdIsReportedOnceItsAppIsInstalled() throws Exception {
		ad("a1");
		save();
		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		// Listing the ad saves a record still marked not installed, and nothing is sent yet.
		assertFalse(stored("a1").isInstalled());
		assertTrue(requests("/ad/p/cv").isEmpty());

		install("app.a1");
		AdcConversionController.sendConversionData(ctlr.getConfig());
		until(() -> !requests("/ad/p/cv").isEmpty());
		String cv = requests("/ad/p/cv").get(0);
		assertTrue(cv, cv.startsWith("t.talterel.net/ad/p/cv?_site=1001&_euid="));
		assertTrue(cv, cv.contains("&_article=a1&_reuid="));
		// The query ends with the site key and the URL-encoded checksum for the article.
		assertTrue(cv, cv.endsWith("&_site_key=examplekey&_check="
				+ URLEncoder.encode(AdcUtils.getCvCheckSum("a1", ctlr.getConfig()), "UTF-8")));
		until(() -> AdcConversionController.isSendedConversionData(ctlr.getAdDataList().get(0),
				ctlr.getConfig()));
	}

	@Test
	public void onlyDueUnsentRecordsOfInstalledAppsAreSent() throws Exception {
		ad("paid121");
		ad("free");
		save();
		save("uninstalled", false, 0, 0, "0", false);
		save("paid0", true, 100, 0, "0", false);
		save("paid60", true, 100, 60, "0", false);
		save("paid121", true, 100, 121, "0", false);
		save("nosend", true, 0, 0, "1", false);
		save("sent", true, 0, 0, "0", true);
		save("free", true, 0, 0, "0", false);
		save("unlisted", true, 0, 0, "0", false);

		AdcConversionController.sendConversionData(config);
		// Three requests go out: paid121, whose 121 minutes are past the wait that 60 minutes are
		// not; free; and unlisted.
		until(() -> requests("/ad/p/cv").size() == 3);
		until(() -> stored("paid121").isConversionSended() && stored("free").isConversionSended());
		settle();
		for (String cv : requests("/ad/p/cv")) {
			assertTrue(cv, cv.matches(".*_article=(paid121|free|unlisted)&.*"));
		}
		// unlisted has no ad(...) entry; its request goes out, yet its record stays unsent.
		assertFalse("STATUS 0", stored("unlisted").isConversionSended());
		// nosend, labelled no_send_cv, is marked sent though no request names it.
		assertTrue("no_send_cv", stored("nosend").isConversionSended());
		assertFalse(stored("uninstalled").isConversionSended());
		assertFalse(stored("paid60").isConversionSended());
		assertFalse(stored("paid0").isConversionSended());
		// paid0 began with no first install time, and the pass stores a non-zero one.
		assertNotEquals("the first install time is kept", 0, stored("paid0").getFirstInstallTime());
	}

	@Test
	public void theWatchdogSendsOnItsIntervalAndWhenStopped() throws Exception {
		ad("first");
		ad("second");
		save();
		save("first", true, 0, 0, "0", false);
		AdcConversionSendWatchdog.start();
		// One 60-second interval on the main looper sends the first record.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		until(() -> stored("first").isConversionSended());

		save("second", true, 0, 0, "0", false);
		// stopForce ends the repeat without a last pass, so two more intervals send nothing.
		AdcConversionSendWatchdog.stopForce();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		settle();
		assertTrue(requests("_article=second").isEmpty());

		// stop runs one last pass, which sends second; first, already sent, is not sent again.
		AdcConversionSendWatchdog.stop();
		until(() -> stored("second").isConversionSended());
		assertEquals(1, requests("_article=first").size());

		// one repeat at a time, however often it is started or stopped within an interval
		save("unlisted", true, 0, 0, "0", false);
		// unlisted is never marked sent, so each pass sends it again and counts the passes. The 60
		// s wait, stop and the next 60 s make three; the second start adds no repeat and stopForce
		// adds no pass.
		AdcConversionSendWatchdog.start();
		AdcConversionSendWatchdog.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AdcConversionSendWatchdog.stop();
		AdcConversionSendWatchdog.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AdcConversionSendWatchdog.stopForce();
		until(() -> requests("_article=unlisted").size() >= 3);
		settle();
		assertEquals(3, requests("_article=unlisted").size());
	}
}
