// Stand-in for the Splunk MINT crash reporter, for running under Robolectric: records each call in the Android log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
	private static final String TAG = "Mint";

	private Mint() {}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started for " + context.getPackageName() + " with key " + apiKey);
	}

	public static void flush() {
		Log.i(TAG, "Flushed");
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "Session closed for " + context.getPackageName());
	}

	public static void logException(Exception ex) {
		Log.e(TAG, "Exception " + ex.getClass().getName() + ": " + ex.getMessage(), ex);
	}

	public static void logExceptionMessage(String key, String value, Exception ex) {
		Log.e(TAG, "Exception " + ex.getClass().getName() + ": " + ex.getMessage() + " [" + key + "=" + value + "]", ex);
	}
}
