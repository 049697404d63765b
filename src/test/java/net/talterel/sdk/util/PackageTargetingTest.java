package net.talterel.sdk.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.StandInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The ad list's package targeting: app_target groups of encrypted package names, AND (type 0) or OR
 * (type 1) across the groups, any package within a group.
 */
public class PackageTargetingTest extends StandInTest {

	private void target(String id, int type, String[]... groups) throws Exception {
		JSONArray searcher = new JSONArray();
		for (String[] group : groups) {
			JSONArray names = new JSONArray();
			for (String name : group) {
				// Names are put in encrypted, as the list carries them.
				names.put(AdcEncryptor.desEncryptWeb(name));
			}
			searcher.put(names);
		}
		// the ad has no app_searcher of its own: it is judged by its targeting alone
		ad(id).put("app_target", new JSONObject().put("type", type).put("app_searcher", searcher))
				.remove("app_searcher");
	}

	@Test
	public void andNeedsEveryGroupAndOrAnyGroup() throws Exception {
		String[] installed = {"com.example.installed"};
		String[] missing = {"com.example.missing"};
		String[] either = {"com.example.missing", "com.example.installed"};
		target("and1", 0, installed, missing);
		target("and2", 0, either, installed);
		target("or1", 1, missing, installed);
		target("or2", 1, missing);
		save();
		install("com.example.installed");

		AdcController ctlr = ready(new AdcController());
		request(ctlr);
		// and1 fails on its missing group, and2 has the installed package in both groups, or1
		// needs one group and has it, and or2 has none. Kept ads stay in file order.
		assertEquals(Arrays.asList("and2", "or1"), ids(ctlr.getAdDataList()));
	}
}
