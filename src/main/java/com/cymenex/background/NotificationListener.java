/*
 * Listens to the system notification stream once notification access is granted. Posted
 * notifications from a fixed list of messaging packages produce an analytics event, and removed
 * notifications from the default SMS app are sent to the watch as their text values. The static
 * instance, held while the system keeps the listener bound, lets other code test access and ask
 * removeNotification to cancel the default SMS app's notification whose text contains a given
 * message.
 */
package com.cymenex.background;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.util.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class NotificationListener extends NotificationListenerService
{
	/**
	 * Non-null only between onBind and onUnbind, so it tracks whether the system currently binds
	 * this listener.
	 */
	private static NotificationListener instance = null;

	public static boolean isNotificationAccessEnabled()
	{
		return instance != null;
	}

	/**
	 * Extras read, in this order, when allAttrs collects a notification's text.
	 */
	private final static String[] attributesToCheck = {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT_LINES, Notification.EXTRA_SUB_TEXT, Notification.EXTRA_TEXT, Notification.EXTRA_INFO_TEXT, Notification.EXTRA_SUMMARY_TEXT};

	@Override
	public void onCreate() 
	{
		super.onCreate();		
		AWLog.d("NotificationListener Created");
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		IBinder binder = super.onBind(intent);
		AWLog.d("NotificationListener Bound");
		instance = this;
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		boolean result = super.onUnbind(intent);
		instance = null;
		return result;
	}

	private static String[] sInterestingApps = {
			"com.google.android.talk", // Android hangouts
			"com.whatsapp", // Whats app
			"jp.naver.line.android", // Line
			"com.kakao.talk", // Kakao talk
			"com.facebook.orca", // messenger
			"org.telegram.messenger", // telegram
			"com.sgiggle.production", // tango
			"kik.android", // kik
			"com.tencent.mm", // wechat
	};

	@Override
	public void onNotificationPosted(StatusBarNotification statusBarNotification) {
		try
		{
			// Returns after the first matching package, so each posted notification yields at most
			// one event.
			for(String interestingApp : sInterestingApps)
			{
				if (interestingApp.equals(statusBarNotification.getPackageName()))
				{
					JSONObject properties = new JSONObject();
					properties.put("Package Name", interestingApp);
					Analytics.trackEvent("Received IM Notification", properties);
					return;
				}
			}
		}
		catch (Exception e)
		{
			AWException.log(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onNotificationRemoved(StatusBarNotification statusBarNotification)
	{
		if (WearManager.instance != null)
		{
			try
			{
				String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(this);
				String notifPackageName = statusBarNotification.getPackageName();
				// With no default SMS app, getDefaultSmsPackage returns null and equals(null) is
				// false, so nothing is sent.
				if (notifPackageName.equals(defaultSMSPackage))
				{
					Notification n = statusBarNotification.getNotification();

					// The watch receives the removed notification's text values in
					// attributesToCheck order.
					WearManager.instance.sendMessage(SharedConstants.ComPath.CANCEL_NOTIFICATION, allAttrs(n.extras));
				}
			}
			catch (Exception e)
			{
				AWException.log(e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private ArrayList<String> allAttrs(Bundle bundle)
	{
		ArrayList<String> rv = new ArrayList<String>();

		for (String key : attributesToCheck) attr(bundle, key, rv);

		return rv;
	}

	/**
	 * Appends the value under one key, trying String, String[], ArrayList<String>, CharSequence,
	 * CharSequence[] and ArrayList<CharSequence> in turn; the first non-null form wins. Bundle
	 * getters return null when the stored type differs, which moves the search on; an absent key
	 * adds nothing, and any exception is swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void attr(Bundle bundle, String attr, List<String> out)
	{
		try
		{
			// try to add what we think it might be
			String stringValue = bundle.getString(attr);
			if (stringValue != null) { out.add(stringValue); return; }
			String[] stringArrayValue = bundle.getStringArray(attr);
			if (stringArrayValue != null) { out.addAll(Arrays.asList(stringArrayValue)); return; }
			ArrayList<String> stringArrayListValue = bundle.getStringArrayList(attr);
			if (stringArrayListValue != null) { out.addAll(stringArrayListValue); return; }
			CharSequence charSequence = bundle.getCharSequence(attr);
			if (charSequence != null) { out.add(charSequence.toString()); return; }
			CharSequence[] charSequences = bundle.getCharSequenceArray(attr);
			if (charSequences != null) { for (CharSequence cs : charSequences) out.add(cs.toString()); return; }
			ArrayList<CharSequence> charSequenceArrayList = bundle.getCharSequenceArrayList(attr);
			if (charSequenceArrayList != null) { for (CharSequence cs : charSequenceArrayList) out.add(cs.toString()); return; }
		}
		catch (Exception e)
		{
			// do nothing
		}
	}

	/**
	 * True when any collected text value contains message as a substring.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean matches(Bundle bundle, String message)
	{
		for (String s : allAttrs(bundle)) if (s.contains(message)) return true;
		return false;
	}

	/**
	 * Scans active notifications from the default SMS app and cancels only the first whose text
	 * matches message.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void removeNotificationInternal(String senderName, String message)
	{
		try
		{
			String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(this);

			for (StatusBarNotification sbn : getActiveNotifications())
			{
				String notifPackageName = sbn.getPackageName();
				if (notifPackageName.equals(defaultSMSPackage))
				{
					Notification n = sbn.getNotification();

					Bundle extras = n.extras;

					if (matches(extras, message))
					{
						// From Lollipop a notification is cancelled by its key; older versions use
						// package, tag and id.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cancelNotification(sbn.getKey());
						else cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			AWException.log(e);
		}
	}

	/**
	 * A no-op while the listener is not bound, for example when notification access has not been
	 * granted.
	 */
	static void removeNotification(String sender, String message)
	{
		if (instance != null)
		{
			try {
				instance.removeNotificationInternal(sender, message);
			} catch (Exception e){
				AWException.log(e);
			}
		}
	}
}
