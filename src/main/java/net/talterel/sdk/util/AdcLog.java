/*
 * Forwards messages to Android's Log under LOG_TAG, writing only when the ADC_LOG_LEVEL from
 * AdcConstants is at or below the method's level; with ADC_LOG_LEVEL 2, info, warn and error are
 * written while debug and verbose are dropped.
 */
package net.talterel.sdk.util;

import android.util.Log;

import net.talterel.sdk.AdcConstants;

public final class AdcLog implements AdcConstants {

	@SuppressWarnings("unused")
	public enum LOG_LEVEL {
		/**
		 * Numbers rise with severity, which the at-or-below comparisons rely on.
		 */
		VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4);
		private final int level;

		private LOG_LEVEL(int level) {
			this.level = level;
		}

		public int level() {
			return this.level;
		}
	}

	public static void info(String msg) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.INFO.level()) {
			Log.i(LOG_TAG, msg);
		}
	}

	public static void error(String msg) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.ERROR.level()) {
			Log.e(LOG_TAG, msg);
		}
	}

	public static void error(String msg, Throwable th) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.ERROR.level()) {
			Log.e(LOG_TAG, msg, th);
		}
	}

	public static void warn(String msg) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.WARNING.level()) {
			Log.w(LOG_TAG, msg);
		}
	}

	public static void debug(String msg) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.DEBUG.level()) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void verbose(String msg) {
		if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.VERBOSE.level()) {
			Log.v(LOG_TAG, msg);
		}
	}
}
