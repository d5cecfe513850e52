// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
	public static final Api API = new Api();
	public static final NodeApi NodeApi = DataLayerHost.LAYER;
	public static final MessageApi MessageApi = DataLayerHost.LAYER;
	public static final DataApi DataApi = DataLayerHost.LAYER;

	private Wearable() {}
}
