/*
 * Hosts the wear send-message flow, a ViewPager of stacked pages that AWSendMessageFlowAdapter
 * drives. onCreate starts the listener service and inflates a WatchViewStub. Only once the round
 * or rect layout has inflated does it pick the pager, swap its scroller and call handleIntent.
 * handleIntent chooses the root page (a reply options page for a known contact, otherwise a
 * contact picker), builds the adapter and logs launch analytics. The static showing flag, set in
 * onResume and cleared in onPause, stops showFlow from launching a second copy while the flow is
 * in front.
 */
package com.cymenex.androidwear.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.pages.AWPageContactPicker;
import com.cymenex.androidwear.UI.pages.AWPageTopLevelOptions;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.androidwear.UI.utils.AWScroller;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class AWActivitySendMessageFlow extends Activity {
	public static String QUICK_LAUNCHED = "QUICK_LAUNCHED";
	public static String FROM_TUTORIAL_NOTIFICATION = "FROM_TUTORIAL_NOTIFICATION";
	
	private ViewPager viewPager;
	private AWSendMessageFlowAdapter mAdapter;
	private AWException.AWUncaughtExceptionHandler mUncaughtExceptionHandler;
	/**
	 * This is static and rewritten on every layout inflation. It stays Mystery until a stub has
	 * inflated.
	 */
	public static WatchType watchType = WatchType.Mystery;
	
	private static boolean showing = false;
	
	/**
	 * Does nothing while an instance is resumed. NEW_TASK lets callers without an activity
	 * context, such as services, start the flow.
	 */
	public static void showFlow(Context ctx, boolean quickLaunched) {
		if (!showing) {
			Intent intent = new Intent(ctx, AWActivitySendMessageFlow.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(QUICK_LAUNCHED, quickLaunched);
			ctx.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUncaughtExceptionHandler = new AWException.AWUncaughtExceptionHandler();
		
		try {
            // The tutorial manager is initialised first, so the tutorial checks in onPause and
            // handleIntent find it ready.
            AWTutorialManager.init(this, AWMessageListenerService.TUTORIAL_SYNCHRONIZER);
			overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
			setContentView(R.layout.activity_send_message_flow);
			
			Intent intent = new Intent(this, AWMessageListenerService.class);
			startService(intent);     
			WatchViewStub stub = (WatchViewStub)findViewById(R.id.watch_stub);
		    // The pager exists only after the stub inflates its round or rect layout, so page
		    // setup and handleIntent wait for this callback.
		    stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
		    	@Override
		        public void onLayoutInflated(WatchViewStub watchViewStub) {
		    		watchType = WatchType.Mystery;
		    		
		    		// Only the rect layout contains cymenex_rect, so when it is missing the round
		    		// layout was inflated.
		    		viewPager = (ViewPager)watchViewStub.findViewById(R.id.cymenex_rect);
		    		if (viewPager != null) {
		    			watchType = WatchType.Rect;
		    		} else {
		    			watchType = WatchType.Round;
		    			viewPager = (ViewPager) watchViewStub.findViewById(R.id.cymenex_round);
		    		}
		    		
		    		// Swap in a custom scroller to control the page transition animation
		    		try {
		    			Field scrollerField;
		    		    // This reaches ViewPager's private "mScroller" field by reflection. If the
		    		    // field is missing, the exception is logged and the pager keeps its own
		    		    // scroller.
		    		    scrollerField = ViewPager.class.getDeclaredField("mScroller");
		    		    scrollerField.setAccessible(true);
		    		    Interpolator interpolator = new AccelerateDecelerateInterpolator();
		    		    AWScroller scroller = new AWScroller(viewPager.getContext(), interpolator);
		    		    scrollerField.set(viewPager, scroller);
		    		} catch(Exception e){
		    			AWException.log(e);
		    		}
		    		
		    		// On first creation the launch intent is handled only after inflation, so
		    		// viewPager is set by then.
		    		handleIntent(getIntent());
		    		
		    		// This service is started after the flow is built, using the application
		    		// context.
		    		Intent intent = new Intent(getApplicationContext(), AWBackgroundViewService.class);
		    		getApplicationContext().startService(intent);
		    	}
		    });
		} catch (Exception e) {
			AWException.log(e);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// The finish transition is overridden after super.finish() so the exit fades.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		
		if (mAdapter != null) {
			mAdapter.onActivityFinish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		showing = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A reply tutorial left active when the flow loses focus is reset, so it starts again from
		// the beginning next time.
		if (AWTutorialManager.isTutorialActive(AWTutorialManager.TUTORIAL_REPLY)) {
			AWTutorialManager.resetTutorial(this, AWTutorialManager.TUTORIAL_REPLY);
		}
		
		showing = false;
		
		if (mAdapter != null) {
			mAdapter.onActivityPaused();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Activity results go only to the top page, and only when that page is an
			// AWPageTopLevelOptions.
			AWPageController page = mAdapter.getTopPage();
			if (page instanceof AWPageTopLevelOptions) {
	            ((AWPageTopLevelOptions)page).onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			AWException.log(e);
		}
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		try {
			// A later intent to the running activity goes through the same setup, which replaces
			// the adapter with a new root page.
			handleIntent(intent);
		} catch (Exception e) {
			AWException.log(e);
		}
	}

    /**
     * Builds the flow from the intent extras. QUICK_LAUNCHED and FROM_TUTORIAL_NOTIFICATION
     * default to false, and "contactForReply" may be absent, which gives null.
     */
    private void handleIntent(Intent intent) {
    	boolean fromQuickLaunch = intent.getBooleanExtra(QUICK_LAUNCHED, false);
		boolean inTutorialNotificationMode = intent.getBooleanExtra(FROM_TUTORIAL_NOTIFICATION, false);
    	
		AWContact replyContact = (AWContact)intent.getSerializableExtra("contactForReply");
		
		// Tutorial mode replaces any reply contact with a placeholder favourite contact (id 0).
		// The first step is marked done only if no steps are complete and the active step is the
		// reply-from-notification step.
		if (inTutorialNotificationMode) {
			replyContact = new AWContact(0L, "Coffee", "");
			replyContact.setIsFavorite(true);
			AWTutorial activeTutorial = AWTutorialManager.getActiveTutorial();
			if (activeTutorial == null) {
				AWLog.e("Launched from tutorial notification but no active tutorial!");
			} else if (activeTutorial.getNumCompletedSteps() > 0) {
				AWLog.e("Launched from tutorial notification but completed steps > 0!");
			} else {
				AWTutorial.Step activeStep = activeTutorial.getActiveStep();
				if (activeStep != null && activeStep.getName().equals(AWTutorialManager.STEP_REPLY_FROM_TUTORIAL_NOTIFICATION)) {
					activeStep.markDone(this);
				}
			}
		}
		
		// The launch counter is bumped before the pager check, so an intent that arrives before
		// inflation still counts.
		int numAppLaunches = AWSettingsCommon.incrementNumWearAppLaunches(this);
		
		// With no inflated pager, no pages are built; only the analytics below run.
		if (viewPager != null) {
			Taxonomy.UserBehaviorStats stats = new Taxonomy.UserBehaviorStats(replyContact != null, false, AWSettingsCommon.getFavoriteContacts(this).size());
			if (intent.hasExtra("uuid")) {
				stats.uniqueId = intent.getStringExtra("uuid");
			}
			stats.tutorialRun = inTutorialNotificationMode;
			stats.appLaunchCount = numAppLaunches;
			
			AWPageController topPage;
			// A reply contact opens its options page directly. Without one, the contact picker
			// becomes the root, and its stats mark the contact as a favourite.
			if (replyContact != null) {
				stats.contactId = replyContact.getContactID();	
				stats.isFavoriteContact = replyContact.getIsFavorite();
				topPage = new AWPageTopLevelOptions(replyContact, true, stats, inTutorialNotificationMode);
			} else {
				stats.isFavoriteContact = true;
				topPage = new AWPageContactPicker(stats, fromQuickLaunch, inTutorialNotificationMode);
			}
			
			// The tutorial overlay is looked up in the activity's content, and the adapter is
			// attached to the pager before the pager gets it as its adapter.
			mAdapter = new AWSendMessageFlowAdapter(this, watchType, topPage, (AWTutorialOverlay)findViewById(R.id.tutorialOverlay));
			mAdapter.setViewPager(viewPager);
			viewPager.setAdapter(mAdapter);
		}
		
		try {
			JSONObject jsonObject = new JSONObject();

			// Checks run in priority order: quick launch, then tutorial notification, then reply
			// contact. For example, a quick launch that also carries a reply contact is still
			// logged as "QuickLaunch".
			String launchMethod = "Regular Launcher";
			if (fromQuickLaunch) {
				launchMethod = "QuickLaunch";
				jsonObject.put("QuickLaunch Method", AWSettingsCommon.getAppLaunchMethod(this).toString());
			} else if (inTutorialNotificationMode) {
				launchMethod = "Tutorial Notification";
			} else if (replyContact != null) {
				launchMethod = "SMS Notification";
			}
			
			jsonObject.put("Launch Method", launchMethod);
			jsonObject.put("From Double Tap", fromQuickLaunch);
			jsonObject.put("Reply", replyContact != null);
			jsonObject.put("Tutorial Run", inTutorialNotificationMode);
			
			AWMessageListenerService.incrementPersistentProperty("Num App Launches", this);
			
			// The counter returned 1 only on the first handled launch since the setting began, so
			// "First Launch" is logged once alongside the regular event.
			if (numAppLaunches == 1) {
				AWMessageListenerService.trackEvent("First Launch", jsonObject, this);
			}
			
			AWMessageListenerService.trackEvent("Send Message Flow Launched", jsonObject, this);
		} catch (Exception e) {
			AWException.log(e);
		}
	}
}
