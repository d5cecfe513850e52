// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
	final Map<String, Object> values = new HashMap<>();

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public String getString(String key) {
		Object v = values.get(key);
		return v instanceof String ? (String) v : null;
	}

	public void putAsset(String key, Asset value) {
		values.put(key, value);
	}

	public Asset getAsset(String key) {
		Object v = values.get(key);
		return v instanceof Asset ? (Asset) v : null;
	}

	DataMap copy() {
		DataMap m = new DataMap();
		m.values.putAll(values);
		return m;
	}
}
