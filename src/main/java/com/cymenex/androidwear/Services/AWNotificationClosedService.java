/*
 * Starts whenever another component sends it an intent, and passes that intent's "address" and
 * "message" extras to AWMessageListenerService.markSMSRead. Any exception is logged and never
 * escapes.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cymenex.coffee.AWException;

public class AWNotificationClosedService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service that the system restarts gets a null intent, so there is nothing to
		// read and the service simply stays sticky.
		if (intent == null) {
			return Service.START_STICKY;
		}
		
		// Missing extras arrive as null and go to markSMSRead unchanged.
		try {
			String targetPhoneAddress = intent.getStringExtra("address");
			String messageText = intent.getStringExtra("message");
			AWMessageListenerService.markSMSRead(getApplicationContext(), targetPhoneAddress, messageText);
		} catch (Exception e) {
			AWException.log(e);
		}


		return super.onStartCommand(intent, flags, startId);
	}
}
