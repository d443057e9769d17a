package com.calbelia.android.sdk.common.base;

import android.util.Log;

/**
 * The SDK's log, written to the Android log.
 */
public class PowaLog {

	private static PowaLog instance;

	public static synchronized PowaLog getInstance() {
		if (instance == null) {
			instance = new PowaLog();
		}
		return instance;
	}

	/**
	 * The message may be null (callers pass exception messages).
	 */
	public void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
