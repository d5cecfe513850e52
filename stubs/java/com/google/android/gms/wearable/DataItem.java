// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
	private final Uri uri;
	final DataMap map;

	DataItem(Uri uri, DataMap map) {
		this.uri = uri;
		this.map = map;
	}

	public Uri getUri() {
		return uri;
	}
}
