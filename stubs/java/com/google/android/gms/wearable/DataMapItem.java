// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

public class DataMapItem {
	private final DataMap dataMap;

	private DataMapItem(DataMap dataMap) {
		this.dataMap = dataMap;
	}

	public static DataMapItem fromDataItem(DataItem item) {
		return new DataMapItem(item.map.copy());
	}

	public DataMap getDataMap() {
		return dataMap;
	}
}
