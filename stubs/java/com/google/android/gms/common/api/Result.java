// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
