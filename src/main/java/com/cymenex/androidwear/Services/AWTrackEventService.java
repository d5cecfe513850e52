/*
 * Lets other components log an analytics event by name. The service reads the "eventName" extra
 * and forwards it to AWMessageListenerService.trackEvent with no extra properties, logging any
 * failure.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cymenex.coffee.AWException;

import org.json.JSONObject;

public class AWTrackEventService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return Service.START_STICKY;
		}
		
		try {
			String eventName = intent.getStringExtra("eventName");
			// The JSONObject is empty because the intent carries only the event name.
			AWMessageListenerService.trackEvent(eventName, new JSONObject(), this);
		} catch(Exception e) {
			AWException.log(e);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
