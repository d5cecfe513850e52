/*
 * Runs the wear side of an "open on phone" action and then shows the platform's open-on-phone
 * confirmation animation. An intent flagged with INTENT_OPEN_COFFEE_APP opens the app on the phone
 * at the requested page, logs an analytics event, and can clear one notification by tag and id.
 * Any other intent opens the SMS thread for its "address" extra and logs the notification uuid.
 * Analytics failures are caught on their own, so they never stop the confirmation from showing.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.wearable.activity.ConfirmationActivity;

import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.coffee.AWException;

import org.json.JSONObject;

public class AWOpenOnPhoneService extends Service {
	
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
			// The boolean extra defaults to false, so an intent without it takes the SMS branch.
			if (intent.getBooleanExtra(AWNotificationsFactory.INTENT_OPEN_COFFEE_APP, false)) {
				String pageToLaunch = intent.getStringExtra(AWNotificationsFactory.INTENT_PAGE_TO_LAUNCH);
				AWMessageListenerService.openCoffeeAppOnPhone(getApplicationContext(), pageToLaunch);
				
				try {
					JSONObject jsonObject = new JSONObject();				
					// A JSON value can't hold a null page, so a missing page is recorded as the
					// text "NULL".
					jsonObject.put("page", pageToLaunch == null ? "NULL" : pageToLaunch);
					
					// Only the "QuickLaunchOptions" page counts as coming from the QuickLaunch
					// tutorial. Any other page, including null, is tagged as coming from the Reply
					// tutorial.
					if (pageToLaunch != null && pageToLaunch.equals("QuickLaunchOptions")) {	
						jsonObject.put("From QuickLaunch Tutorial", true);
					} else {
						jsonObject.put("From Reply Tutorial", true);
					}
					AWMessageListenerService.trackEvent("Opened Coffee App on Phone", jsonObject, this);
				} catch (Exception e) {
					AWException.log(e);
				}
				
				String tagToClear = intent.getStringExtra(AWNotificationsFactory.INTENT_CLEAR_NOTIFICATION_TAG);
				// Clearing happens only when a tag was supplied. The id defaults to 0 when the id
				// extra is absent.
				if (tagToClear != null) {
					int idToClear = intent.getIntExtra(AWNotificationsFactory.INTENT_CLEAR_NOTIFICATION_ID, 0);
					AWNotificationsFactory.clearNotification(this, tagToClear, idToClear);
				}
			} else {				
				String targetPhoneAddress = intent.getStringExtra("address");
				AWMessageListenerService.openOnPhone(getApplicationContext(), targetPhoneAddress);	
				
				try {
					String notificationUuid = intent.getStringExtra("uuid");
					JSONObject customData = new JSONObject();
					customData.put("Notification Unique Id", notificationUuid);
					AWMessageListenerService.trackEvent("Opened SMS on Phone", customData, this);
				} catch (Exception e) {
					AWException.log(e);
				}
			}
			
			// This runs after either branch, as long as neither branch threw.
			Intent confirmationIntent = new Intent(this, ConfirmationActivity.class);
			confirmationIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
			// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK, because
			// there is no calling task to join.
			confirmationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(confirmationIntent);
		} catch (Exception e) {
			AWException.log(e);
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
