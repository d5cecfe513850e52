// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDataChanged(DataEventBuffer dataEvents) {}

	public void onMessageReceived(MessageEvent messageEvent) {}

	public void onPeerConnected(Node peer) {}

	public void onPeerDisconnected(Node peer) {}
}
