// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

public interface DataEvent {
	int TYPE_CHANGED = 1;

	int getType();
	DataItem getDataItem();
}
