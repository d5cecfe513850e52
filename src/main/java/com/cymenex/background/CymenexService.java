/*
 * Acts as the app's long-running Android service: onCreate starts crash reporting and analytics,
 * prepares the wear link, records screen, version and default-SMS-app facts, and registers a
 * screen-off receiver. Other components then send it intents whose integer "message" extra
 * onStartCommand routes through performAction, most codes ending in a WearManager call.
 * Same-process clients reach the running object through LocalBinder, and other code through the
 * static getInstance. The static isPhoneUnlocked flag is shared state that is updated before
 * screen status is sent.
 */
package com.cymenex.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Telephony;
import android.util.Log;

import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;
import com.cymenex.util.ContactsHelper;
import com.cymenex.util.PhoneExceptionHandler;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Main background service; handles the messages other components send to it via intents
 */
public class CymenexService extends Service 
{
	/**
	 * Fixed id for the status notification; since updateAndroidNotification posts under this id
	 * every time, each update replaces the previous notification instead of adding one.
	 */
	private final int ANDROID_NOTIFICATION_ID = 31234584;
	/**
	 * Seeded from PowerManager.isScreenOn in onCreate and set by message codes 3012 (true) and
	 * 3013 (false); each of those writes is followed by WearManager.sendScreenStatus.
	 */
	static public boolean isPhoneUnlocked = false;
	BroadcastReceiver mScreenStateReceiver; 
			    
	private static int phoneBatteryLevel = -1;
	private static int lastReportedBatteryLevel = phoneBatteryLevel;
	
	private boolean isOnline = false;
	

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	private WearManager wearManager = new WearManager();
	
	private CymenexEventQueue eventQueue = new CymenexEventQueue (this);

	/**
	 * Assigned in onCreate, so getInstance returns null until the service has been created.
	 */
	private static CymenexService instance = null;
	public static CymenexService getInstance() { return instance; }
	
	
	public WearManager getWearManager() { return wearManager; }
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		instance = this;
		
		// Init services
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		AWException.setExceptionHandler(new PhoneExceptionHandler());
		Analytics.initialize(this);
		Taxonomy.init(this);
		
		// Init other objects
		wearManager.init(this);
		
		AWServiceLog ("*** Service created, hash code: " + hashCode());
	
		try
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Seeds the flag from whether the screen is on, because no screen broadcast has
			// arrived yet; any failure is logged and startup continues.
			isPhoneUnlocked = pm.isScreenOn();
			getWearManager().sendScreenStatus();
		}
		catch (Exception e)
		{
			AWException.log (e);
		}
		
		// check app version
		if (AWSettings.getAndroidAppRequiredVersionCode(this) > AWSettingsCommon.getAndroidAppVersionCode(this) )
		{
			// installed version is older than the required one
			AWSettings.setAndroidAppNeedsUpdate(true);
		}

		// report default SMS app on android >= KitKat
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Telephony.Sms.getDefaultSmsPackage exists from KitKat on, which the SDK_INT check
			// above guards; it returns null when no default SMS app is set.
			try
			{
				String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(this);
				Analytics.setPersistentPropertyString("Default SMS App", defaultSMSPackage);
			}
			catch(Exception e)
			{
				AWException.log(e);
			}
		}
		// Does work only until the favorite-contacts autoset flag has been stored; the contacts
		// query runs off the main thread.
		setFavoriteContacts();

		AWTutorialManager.init(this, new AWTutorialManager.TutorialSynchronizer()
		{
			@Override
			public void onTutorialStarted(Context ctx, AWTutorial tutorial)
			{
				wearManager.propagateTutorialStarted(tutorial);
			}

			@Override
			public void onStepCompleted(Context ctx, AWTutorial.Step.Descriptor stepDescriptor)
			{
				wearManager.propagateTutorialStepCompleted(stepDescriptor);
			}
		});

		// Report the first launch of the service only once
		if(!AWSettings.getHasReportedServiceLaunch(this))
		{
			// The flag is written before the event is tracked, so later launches skip this block
			// even if tracking fails.
			AWSettings.setHasReportedServiceLaunch(this, true);
			JSONObject properties = new JSONObject();
			Analytics.trackEvent("First Service Launch", properties);
		}
		//Detect when the phone has been locked or unlocked.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		mScreenStateReceiver = new ScreenStateReceiver(); 
		registerReceiver(mScreenStateReceiver, intentFilter);
	}

	/**
     * Queue an event chain on the event queue
     */
    public void queueEventChain (CymenexEvent event)
    {
    	eventQueue.queueEventChain(event);
    }
	
	public void logDebuggingInfo()
	{
		
	}
	
	/**
	 * Returns START_STICKY, so Android may restart the service after killing it and call this with
	 * a null intent, which the null check before performAction handles.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		AWServiceLog ("Service onStartCommand");
		checkInternetStatus();

		if (intent != null && intent.hasExtra("message")) performAction(intent);
		return START_STICKY;
	}
	
	/**
	 * Refreshes the days-since-install analytics property on every action, then dispatches on the
	 * integer "message" extra; a missing extra reads as 0 and, like any unlisted code, does
	 * nothing.
	 */
	private void performAction(Intent intent)
	{


		// add a super property that considers number of days since date of install
		try
		{
			long installDateTime = AWSettings.getInstallDateTime(this);
			if(installDateTime != 0)
			{
				Date curDate = new Date();
				long diff = curDate.getTime() - installDateTime;
				// Whole days, truncated: 3.5 days after install the difference is 302,400,000 ms,
				// and 302,400,000 / 86,400,000 gives 3. A stored install time of 0 skips the
				// property.
				int daysSinceInstall = (int)(diff / (1000 * 60 * 60 * 24));
				JSONObject superProperties = new JSONObject();
				superProperties.put("days_since_install", daysSinceInstall);
				Analytics.setSuperProperties(superProperties);
			}
		}
		catch(Exception e)
		{
			AWException.log(e);
		}
		switch (intent.getIntExtra("message", 0))
		{
		case 3011:
			final String currentActivity = intent.getStringExtra("current_activity");
			updateMovementState(currentActivity);
			break;
		case 3008:
			final String notificationTitle = intent.getStringExtra("notification_title");
			final String notificationText = intent.getStringExtra("notification_text");
			updateAndroidNotification(notificationTitle, notificationText);
			break;
		case 3012:
			isPhoneUnlocked = true;
			getWearManager().sendScreenStatus();
			break;
		case 3013:
			isPhoneUnlocked = false;
			getWearManager().sendScreenStatus();
			break;
		
		case 3002:
		{
			// The extra must deserialize to a WearManager.WearMessage, as the cast requires;
			// another type throws ClassCastException.
			if (wearManager != null)
				wearManager.onWearMessageReceived((WearManager.WearMessage)intent.getSerializableExtra("wearMessage"));
			else 
				AWLog.e("WearManager uninitialized");
			break;
		}
		
		//SMS notification
		case 3005:
		{
			//Send the sms object to the watch.
			@SuppressWarnings("unchecked")
			ArrayList<ReceivedSms> messages = (ArrayList<ReceivedSms>)
					intent.getExtras().getSerializable("smsObjects");
			// The list comes from SMSReceiver, which joins multipart messages by sender before
			// starting the service with code 3005.
			getWearManager().sendMessage(SharedConstants.ComPath.RECEIVED_SMS, messages);

		}
		break;

		case 3003:
		{
			if (wearManager != null) wearManager.onWearWatchConnected();
			else AWLog.e("WearManager uninitialized");
			break;
		}
		case 3004:
		{
			if (wearManager != null) wearManager.onWearWatchDisconnected();
			else AWLog.e("WearManager uninitialized");
			break;
		}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		AWServiceLog ("***  Service Destroy hash code: " + hashCode());
		
		// The null check and reset keep a second onDestroy from unregistering again, which would
		// make unregisterReceiver throw.
		if (mScreenStateReceiver != null)
		{
			unregisterReceiver(mScreenStateReceiver);
			mScreenStateReceiver = null;
		}
		
		Mint.flush();
		JSONObject properties = new JSONObject();
		Analytics.trackEvent("CymenexService Shutdown", properties);
		Analytics.shutdown();
		Mint.closeSession(this);
		eventQueue.timer.cancel();
	}
	
	
	private void checkInternetStatus()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline; a network that is still connecting already counts as online.
		isOnline = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
	

	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder 
	{
		public CymenexService getService() {
			// Return this instance of LocalService so clients can call public methods
			return CymenexService.this;
		}
	}

	/**
	 * Builds the notification whose tap opens AWActivityCymenex; setAutoCancel(false) keeps it in
	 * place after it is tapped.
	 */
	private Notification createNotification(String title, String text)
	{
		// set up intent to launch the AWCymenex Activity
		Intent notificationIntent = new Intent(this,AWActivityCymenex.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0,
		        notificationIntent, 0);
		
		Notification notification = new Notification.Builder(this)
			     .setContentTitle(title)
			     .setContentText(text)
			     .setSmallIcon(R.drawable.status_icon)
			     .setContentIntent(intent)
			     .setAutoCancel(false)
			     .build();
		// PRIORITY_MIN is assigned to the field after build() and ranks the notification lowest.
		notification.priority = Notification.PRIORITY_MIN;
		return notification;
		
	}
	
	/**
	 * Stores the required version code and name and raises the update flag at once; onCreate
	 * repeats the code comparison on later starts and raises the same flag when the installed code
	 * is lower.
	 */
	public void androidAppMustBeUpdated(int android_required_version_code, String android_required_version_name)
	{
		AWSettings.setAndroidAppRequiredVersionCode(this, android_required_version_code);
		AWSettings.setAndroidAppRequiredVersionName(this, android_required_version_name);
		AWSettings.setAndroidAppNeedsUpdate(true);
	}

	// Running in the foreground is disabled
	private void runInForeground()
	{
	}
	
	/**
	 * Turning it off calls stopForeground(true), which also removes the notification tied to
	 * foreground state.
	 */
	public void togglePersistentNotification (boolean isEnabled)
	{
		if (isEnabled)
			runInForeground();
		else
		    stopForeground(true);
	}
	
	void updateAndroidNotification(String notifTitle, String notifText)
	{
		NotificationManager updater = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updater.notify(ANDROID_NOTIFICATION_ID, createNotification(notifTitle, notifText));
	}

	private final static String CAR_ACTIVITY = "in_vehicle";
	private void updateMovementState (String currentActivity)
	{
		@SuppressWarnings("unused")
		boolean isInCar = currentActivity.equalsIgnoreCase(CAR_ACTIVITY);
	}
	private void onManagerChangedState()
	{
		eventQueue.onManagerChangedState();
	}
	@Override
	public IBinder onBind(Intent intent) {
		AWServiceLog ("*** Service onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AWServiceLog ("*** Service UNBind");
		return super.onUnbind(intent);
	}
	
	/**
	 * Logs a debug message under the CymenexService tag
	 */
	private static void AWServiceLog(String logMessage)
    {
        Log.d("CymenexService",logMessage);
    }

	/**
	 * Use the ContactsHelper class to set up favorite contacts
	 */
	private void setFavoriteContacts()
	{	
		// The flag is set only in onPostExecute, after the query finishes, so if the service dies
		// first the autoset runs again on the next launch.
		if(!AWSettings.getFavoriteContactsAutoset(this))
		{
			// ContactsAutoset is only performed once on the first launch of the service.
			// This is regardless of whether or not there are actually favorite contacts.
			CymenexService service = this;
			// doInBackground queries contacts on a worker thread; onPostExecute then stores the
			// result and the flag on the main thread.
			new AsyncTask<Void,Void,ArrayList<AWContact>>()
			{
				@Override
				protected ArrayList<AWContact> doInBackground(Void... voids)
				{
					return ContactsHelper.favoriteContacts(service);
				}
				@Override
				protected void onPostExecute(ArrayList<AWContact> favoriteContacts)
				{
					AWSettings.setFavoriteContacts(service, favoriteContacts);
					AWSettings.setFavoriteContactsAutoset(service);
				}

			}.execute();
		}
	}

}
