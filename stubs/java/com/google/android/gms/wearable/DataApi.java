// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

public interface DataApi {
	interface GetFdForAssetResult extends Result {
		InputStream getInputStream();
	}

	PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request);
	PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);
}
