package net.talterel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import adserver.AdServer;

import java.io.File;

import net.talterel.sdk.data.AdcAdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the example under Robolectric: starts the ad server stand-in with
 * example/ads.json, launches ExampleActivity, waits for the list and the banner, clicks the first
 * row and prints what it saw. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Serves example/ads.json for this run; finally stops it even when the run fails.
		AdServer server = new AdServer(new File("example/ads.json"));
		try {
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			ListView list = activity.getListView();
			// The list holds the banner and progress headers, so ad rows start at this index.
			int headers = list.getHeaderViewsCount();
			// Polls for up to 30 seconds, idling the main looper so posted callbacks run, until
			// there is at least one row and a banner. On timeout it prints whatever arrived.
			long end = System.currentTimeMillis() + 30000;
			while ((list.getCount() == headers || activity.shownBanner == null)
					&& System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}

			System.out.println("rows:");
			for (int i = headers; i < list.getCount(); i++) {
				System.out.println("  " + ((AdcAdData) list.getItemAtPosition(i)).getTitle());
			}
			if (activity.shownBanner != null) {
				System.out.println("banner: " + activity.shownBanner.getArticleId() + " -> "
						+ activity.shownBanner.getLinkUrl());
			}
			if (list.getCount() > headers) {
				// Clicks the first ad row past the headers; Robolectric records the started intent
				// instead of opening it.
				shadowOf(list).performItemClick(headers);
				Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				System.out.println("opened: " + opened.getData());
			}
			System.out.println("requests:");
			for (String request : server.requests()) {
				System.out.println("  " + request);
			}
		} finally {
			server.stop();
		}
	}
}
