// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest extends DataItem {
	PutDataRequest(Uri uri, DataMap map) {
		super(uri, map);
	}
}
