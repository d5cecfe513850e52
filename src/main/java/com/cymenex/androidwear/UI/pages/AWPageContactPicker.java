/*
 * Shows the user's favorite contacts as a square-celled grid, or a "no contacts" panel when there
 * are none; tapping a contact records analytics and pushes the top-level options page for that
 * contact. The favorites list is re-read from shared settings on every adapter call, and a
 * settings-change broadcast received while the view is attached recomputes visibility and layout
 * and refreshes the grid. When the page is quick-launched and the launch method needs
 * acceleration, a 5-second timer closes the activity unless it is cancelled first by a tap, by
 * navigating back, or by the grid drawing a cell past the fourth.
 */
package com.cymenex.androidwear.UI.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.androidwear.UI.utils.AWGridAdapterUtil;
import com.cymenex.androidwear.UI.views.AWContactViewWatch;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;

import org.json.JSONObject;

public class AWPageContactPicker extends AWPageController {

	/**
	 * Static, so every instance shares the last values written by createView.
	 */
	public static WatchType watchType = WatchType.Mystery;
	public static Point screenSize = new Point();
	/**
	 * Milliseconds, since it is handed to Handler.postDelayed; the same number is reported in the
	 * analytics event.
	 */
	private static int MISSFIRE_DELAY = 5000;

	private GridView mGridview;
	private boolean mQuickLaunched = false;

	private Handler mCloseHandler = new Handler();
	private Runnable mCloseRunnable = new Runnable() {
		public void run() {

			try {
				JSONObject properties = new JSONObject();
				properties.put("Delay", MISSFIRE_DELAY);
				AWMessageListenerService.trackEvent("Missfired Launch", properties, getActivity());
			} catch (Exception e) {
				AWException.log(e);
			}

			// Ends the whole activity, not just this page.
			getActivity().finish();
		}
	};

	/**
	 * Only set by calculateLayout; getView applies it to every cell, so calculateLayout must run
	 * before cells are drawn.
	 */
	private AbsListView.LayoutParams layoutParams;

	public AWPageContactPicker(Taxonomy.UserBehaviorStats stats, boolean quickLaunched, boolean inTutorialRunThrough) {
		super(stats, inTutorialRunThrough);
		mQuickLaunched = quickLaunched;
	}

	@Override
	public AWTutorial.Screen getScreenId() {
		return AWTutorial.Screen.WATCH_CONTACT_PICKER;
	}

	@Override
	public View createView(Activity activity, WatchType wtType) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);

		watchType = wtType;

		RelativeLayout rootView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.contact_picker_page, null, false);

		mGridview = (GridView) rootView.findViewById(R.id.favoritesGridView);
		mGridview.setAdapter(new ImageAdapter(activity.getBaseContext()));
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Any tap counts as intentional use, so the pending auto-close is dropped before
				// navigating.
				mCloseHandler.removeCallbacks(mCloseRunnable);

				AWContact contact = AWSettingsCommon.getFavoriteContacts(getActivity()).get(position);

				try {
					// The contact id goes into the shared stats before the properties are built,
					// and the same stats object travels to the next page.
					getStats().contactId = contact.getContactID();
					JSONObject properties = getStats().createJsonObject(null);
					properties.put("Contact Index", position);
					AWMessageListenerService.trackEvent("Selected Contact", properties, getActivity());
				} catch (Exception e) {
					AWException.log(e);
				}

				pushPage(new AWPageTopLevelOptions(contact, false, getStats(), inTutorialRunThrough()));

			}
		});

		final ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(activity);
		if (favorites.size() == 0) {
			mGridview.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.layout_no_contacts).setVisibility(View.VISIBLE);
		} else {
			// Layout is only computed when there is something to show; settingsUpdated recomputes
			// it on later changes.
			calculateLayout();
		}

		// While the page is on screen, any change to the shared settings reruns settingsUpdated,
		// which re-reads favorites and recomputes the layout. The pager or the closing activity
		// detaches it.
		rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSettingsReceiver, new IntentFilter(AWSettingsCommon.SETTINGS_COMMON_CHANGED_BROADCAST));
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSettingsReceiver);
			}
		});

		return rootView;
	}

	@Override
	public void onPushed(Activity act, WatchType wtType, AWTutorialOverlay tutorialOverlay) {
		super.onPushed(act,wtType,tutorialOverlay);

		AWPageTopLevelOptions.preloadAssets(act);

		AWMessageListenerService.trackEvent("ContactPicker Pushed", getStats().createJsonObject(null), getActivity());

		// Both conditions must hold; a normal launch never arms the auto-close timer.
		if (mQuickLaunched && AWSettingsCommon.doesAppLaunchMethodNeedAcceleration(getActivity())) {
			mCloseHandler.postDelayed(mCloseRunnable, MISSFIRE_DELAY);
		}
	}

	@Override
	public void onNavigatedBack() {
		super.onNavigatedBack();


		// Leaving the page backwards must not let the timer close the activity later.
		mCloseHandler.removeCallbacks(mCloseRunnable);
	}

	private void calculateLayout() {
		int numberOfRows = 2;
		int numberOfCols = 2;
		// Fixed 2x2 grid: the helper returns one side length for a square cell that fits two rows
		// and two columns on this screen.
		int dimension = AWGridAdapterUtil.getSquareDim(watchType, screenSize.x, screenSize.y, numberOfRows, numberOfCols);

		// Now that we have the ideal w and h determine the padding
		if (watchType == WatchType.Round) {
			// Centers the grid. For example, on a 320-pixel-wide round screen with a 140-pixel
			// cell, the padding is (320 - 280) / 2 = 20 on every side.
			int paddingW = (screenSize.x - (dimension * numberOfCols)) / 2;
			mGridview.setPadding(paddingW, paddingW, paddingW, paddingW);
		} else if (watchType == WatchType.Rect) {
			// Rectangular screens use the full width with no padding.
			int paddingW = 0;
			mGridview.setPadding(paddingW, paddingW, paddingW, paddingW);
		} else {
			AWLog.e("Unknown watch type");
		}

		// Finally use the w and h for the layout details
		layoutParams = new AbsListView.LayoutParams(dimension, dimension);

	}

	/**
	 * Runs on each settings broadcast: visibility flips both ways, the cell size is recomputed,
	 * and the adapter is told to redraw from the freshly read favorites.
	 */
	private void settingsUpdated() {
		final ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(activity);
		boolean hasContacts = favorites.size() > 0;
		mGridview.setVisibility(hasContacts ? View.VISIBLE : View.INVISIBLE);
		getRootView().findViewById(R.id.layout_no_contacts).setVisibility(hasContacts ? View.GONE : View.VISIBLE);
		calculateLayout();

		ImageAdapter imgAdapter = (ImageAdapter) mGridview.getAdapter();
		imgAdapter.notifyDataSetChanged();
	}

	private BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			settingsUpdated();
		}
	};

	@Override
	public void addAnalyticsPropertiesOnBounce(JSONObject properties) throws Exception {

		super.addAnalyticsPropertiesOnBounce(properties);

		// Record what we know
		getStats().storeAnalyticsProperties(properties, null);
	}

	/**
	 * Every method re-fetches the favorites from settings, so counts and items reflect the latest
	 * list without holding a copy.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(mContext);
			return favorites.size();
		}

		public Object getItem(int pos) {
			ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(mContext);
			return favorites.get(pos);
		}

		public long getItemId(int pos) {
			ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(mContext);
			AWContact c = favorites.get(pos);
			// The item id is the contact's own id rather than its position.
			return c.getContactID();
		}

		// create a new contact view for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(mContext);
			AWContact c = favorites.get(position);

			AWContactViewWatch itemView;

			// A new view is built on every call; convertView is not reused.
			itemView = new AWContactViewWatch(getActivity(), c);
			itemView.setLayoutParams(layoutParams);

			// Short circuit the countdown missfire timer if possibly
			// interacting with icons
			if (position > 3) {
				mCloseHandler.removeCallbacks(mCloseRunnable);
			}

			return itemView;
		}

	}

}
