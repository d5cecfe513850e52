package com.cymenex.background;

import android.content.Intent;

import com.cymenex.coffee.AWLog;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Forwards Wear messages and peer connection changes to CymenexService as start intents. The
 * "message" extra selects the kind: 3002 for a message, 3003 for connected, 3004 for disconnected.
 */
public class AndroidWearListenerService extends WearableListenerService {

	@Override
	public void onCreate() {
		super.onCreate();
		AWLog.d("WEARListenerService create. Package: " + getApplicationContext().getPackageName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.d("WEARListenerService destroy");
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		super.onDataChanged(dataEvents);
		AWLog.d("WEARListenerService Data changed ");
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		super.onMessageReceived(messageEvent);
		AWLog.e("WEARListenerService Received Message " + messageEvent.getPath());

		// Forward the received wear message to the CymenexService
		Intent cymenexServiceIntent = new Intent(this, CymenexService.class);
		cymenexServiceIntent.putExtra("message", 3002);
		// The message path and payload travel to CymenexService in the "wearMessage" extra.
		WearManager.WearMessage wMsg = new WearManager.WearMessage(messageEvent.getPath(), messageEvent.getData());
		cymenexServiceIntent.putExtra("wearMessage", wMsg);
		this.startService(cymenexServiceIntent);
	}

	@Override
	public void onPeerConnected(Node peer) {
		super.onPeerConnected(peer);
		AWLog.d("WEARListenerService Connected ");

		Intent cymenexServiceIntent = new Intent(this, CymenexService.class);
		cymenexServiceIntent.putExtra("message", 3003);
		this.startService(cymenexServiceIntent);
	}

	@Override
	public void onPeerDisconnected(Node peer) {
		super.onPeerDisconnected(peer);
		AWLog.d("WEARListenerService Disconnected");

		Intent cymenexServiceIntent = new Intent(this, CymenexService.class);
		cymenexServiceIntent.putExtra("message", 3004);
		this.startService(cymenexServiceIntent);
	}
}
