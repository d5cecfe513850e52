/*
 * Base class for one page of the send-message flow. AWSendMessageFlowAdapter calls init to attach
 * the page to the activity and adapter and to build its view once. It then drives the page through
 * the empty lifecycle hooks and the four transition callbacks, which by default all go to
 * doStandardTransform. Subclasses supply the view and screen id, and they move through the flow
 * with pushPage and popPage, which work only after init.
 */
package com.cymenex.androidwear.UI;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import org.json.JSONObject;

public abstract class AWPageController {	
	protected boolean mTutorialRun = false;
	protected boolean mIsTopItem = false;
	protected View rootView;
	protected Activity activity;
	/**
	 * This is static, so every page shares the watch type most recently passed to init.
	 */
	protected static WatchType watchType;
	protected Taxonomy.UserBehaviorStats mStats;
	protected AWSendMessageFlowAdapter sendMessageFlowAdapter;
	
	protected AWPageController(Taxonomy.UserBehaviorStats stats, boolean tutorialRun) {
		mStats = stats;
		mTutorialRun = tutorialRun;
	}
	
	public void setIsTopItem(boolean topItem) {
		mIsTopItem = topItem;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public View getRootView() {
		return rootView;
	}
	
	public void setStats(Taxonomy.UserBehaviorStats stats) {
		mStats = stats;
	}
	
	public Taxonomy.UserBehaviorStats getStats() {
		return mStats;
	}
	
	// Lets pages add their own analytics properties when the user leaves without converting
	public void addAnalyticsPropertiesOnBounce(JSONObject properties) throws Exception {
		
	}
	
	/**
	 * The default counts every exit as a bounce; pages where the user can finish the flow override
	 * this.
	 */
	public boolean didUserConvert() {
		return false;
	}
	
	public abstract AWTutorial.Screen getScreenId();
	
	/**
	 * Relies on init having set the adapter, so this must not be called from the constructor.
	 */
	protected void pushPage(AWPageController page) {
		sendMessageFlowAdapter.pushPage(page);
	}
	
	protected void popPage() {
		sendMessageFlowAdapter.popPage(this);
	}
	
	/**
	 * The view is created only on the first init, so a page that is initialised again keeps its
	 * existing view and state.
	 */
	public void init(Activity activity, WatchType watchType, AWSendMessageFlowAdapter sendMessageFlowAdapter) {
		this.sendMessageFlowAdapter = sendMessageFlowAdapter;
		this.activity = activity;
		AWPageController.watchType = watchType;
		
		if (rootView == null) {
			rootView = createView(activity, watchType);
		}
	}
	
	public abstract View createView(Activity activity, WatchType watchType);
	
	public boolean inTutorialRunThrough() {
		return mTutorialRun;
	}
	
	public void onPushed(Activity activity, WatchType watchType, AWTutorialOverlay tutorialOverlay) { }
	public void beginTransitioningBack(AWPageController backPage) { }	
	public void onTransitionDone() { }
	public void onNavigatedBack() { }

	/**
	 * Posts the runnable while the view is on screen and removes it once the pager or the closing
	 * activity detaches the view.
	 */
	protected static void postWhileAttached(View view, final Handler handler, final Runnable runnable) {
		// The runnable is posted again on every attach and removed on every detach, so it runs
		// only while the view is in a window.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				handler.post(runnable);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(runnable);
			}
		});
	}
	
	/**
	 * Does nothing by default. All four transition callbacks route here unless a page overrides
	 * them, with position the ViewPager page offset and width the pager's measured width.
	 */
	protected void doStandardTransform(float position, float width) {
	}
	
	public void onTransitionInFromRight(float position, float width) {
		doStandardTransform(position, width);
	}
	
	public void onTransitionOutToRight(float position, float width) {
		doStandardTransform(position, width);
	}
		
	public void onTransitionOutToLeft(float position, float width) {
		doStandardTransform(position, width);
	}
	
	public void onTransitionInFromLeft(float position, float width) {
		doStandardTransform(position, width);
	}
}
