/*
 * Stand-in for Google Play services' advertising id client, which needs the Play services app on a
 * device and is served only as an .aar. It hands out one random id per process, with ad tracking
 * not limited. See README.md, "Stand-ins".
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	/**
	 * Never throws, even on the main thread, unlike Play services.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return new Info();
	}

	public static final class Info {
		public String getId() {
			return ID;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
