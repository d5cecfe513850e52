// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

public interface MessageEvent {
	String getPath();
	byte[] getData();
}
