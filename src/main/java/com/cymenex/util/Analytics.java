package com.cymenex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymenex.app.CymenexApplication;
import com.cymenex.coffee.AWException;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Records events locally in the log. Each event carries the persistent properties (kept in
 * their own preferences file), then the super properties of this session, then its own.
 */
public class Analytics {
	private static final String TAG = "CymenexAnalytics";
	private static final String PERSISTENT_PROPERTIES_SP_KEY = "CymenexAnalyticsProperties";

	private static Context context = null;
	private static JSONObject superProperties = new JSONObject();

	public static synchronized void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Fragments may track before the service initializes this, so the application context is
	 * the fallback. Null only before the Application has been created.
	 */
	private static SharedPreferences getPersistentProperties() {
		Context ctx = context != null ? context : CymenexApplication.getAppContext();
		return ctx != null ? ctx.getSharedPreferences(PERSISTENT_PROPERTIES_SP_KEY, Context.MODE_PRIVATE) : null;
	}

	public static void trackEvent(String event, JSONObject properties) {
		trackEventWithPrefix("", event, properties);
	}

	/**
	 * properties may be null.
	 */
	public static synchronized void trackEventWithPrefix(String prefix, String event, JSONObject properties) {
		JSONObject all = new JSONObject();
		try {
			SharedPreferences sp = getPersistentProperties();
			if(sp != null) {
				for(Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
					all.put(entry.getKey(), entry.getValue());
				}
			}
			merge(superProperties, all);
			if(properties != null) {
				merge(properties, all);
			}
		} catch(Exception e) {
			AWException.log(e);
		}
		Log.i(TAG, prefix + event + " " + all.toString());
	}

	/**
	 * Adds to the super properties; a name given again replaces its earlier value.
	 */
	public static synchronized void setSuperProperties(JSONObject properties) {
		try {
			merge(properties, superProperties);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	public static synchronized void setPersistentPropertyString(String name, String value) {
		SharedPreferences sp = getPersistentProperties();
		if(sp != null) {
			sp.edit().putString(name, value).apply();
		}
	}

	/**
	 * A missing or non-numeric value counts as 0, so the first call stores 1.
	 */
	public static synchronized void incrementPersistentProperty(String name) {
		SharedPreferences sp = getPersistentProperties();
		if(sp != null) {
			Object value = sp.getAll().get(name);
			long count = value instanceof Number ? ((Number) value).longValue() : 0;
			sp.edit().putLong(name, count + 1).apply();
		}
	}

	/**
	 * Ends the session: its super properties are dropped, the persistent ones stay.
	 */
	public static synchronized void shutdown() {
		Log.i(TAG, "Session ended");
		superProperties = new JSONObject();
		context = null;
	}

	private static void merge(JSONObject from, JSONObject to) throws Exception {
		Iterator<String> keys = from.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			to.put(key, from.get(key));
		}
	}
}
