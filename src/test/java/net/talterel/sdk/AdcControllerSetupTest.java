/*
 * Checks the start-up step and the query parameters a controller builds. The start-up step keeps
 * the context and refuses a device with a root package.
 */
package net.talterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.util.AdcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up check and the web parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class AdcControllerSetupTest {

	@Test
	public void initializeRefusesARootedDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdcController.initialize(app);
		assertEquals(app, AdcUtils.getContext());

		PackageInfo su = new PackageInfo();
		su.packageName = "com.z4mod.z4root";
		shadowOf(app.getPackageManager()).installPackage(su);
		try {
			// setup throws once this package is installed, even though initialize passed before.
			AdcController.setup(app);
			fail("a root package is installed");
		} catch (AdcSecurityException expected) {
		}
	}

	@Test
	public void recwrIsTheEncryptedSiteAndEuid() throws Exception {
		AdcController.initialize(RuntimeEnvironment.getApplication());
		AdcController ctlr = new AdcController();

		String recwr = ctlr.getRecwr();
		// Hex in blocks of 16 characters, and the same value on each call.
		assertTrue(recwr, recwr.matches("_recwr=([0-9a-f]{16})+"));
		assertEquals(recwr, ctlr.getRecwr());

		// The IDFA part fills in later, so the test waits for it. The result then starts with
		// recwr, ends with the raw IDFA, and holds no "null".
		StandInTest.until(() -> ctlr.getRecwrPlus().contains("&idfa="));
		String plus = ctlr.getRecwrPlus();
		assertTrue(plus, plus.startsWith(recwr + "&idfa="));
		String rawIdfa = AdcUtils.getIDFARaw();
		assertNotNull(rawIdfa);
		assertTrue(plus, plus.endsWith("&raw_idfa=" + rawIdfa));
		assertFalse(plus.contains("null"));
	}
}
