// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
// The in-process layer has every result at once.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
