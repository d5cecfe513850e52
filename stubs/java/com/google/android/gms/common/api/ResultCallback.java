// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
