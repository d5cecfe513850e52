/*
 * Hosts one settings screen chosen by the launching intent: onCreate reads the layout extra, sets
 * an action bar icon, places the matching settings fragment into the container view and records a
 * page-view analytics event. An unrecognized layout value finishes the activity instead. The title
 * comes from a second extra, and every options item, including the up arrow, acts as back.
 */
package com.cymenex.app.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.cymenex.android.R;
import com.cymenex.app.ui.fragments.AWFragmentSettingsAppLaunchMethod;
import com.cymenex.app.ui.fragments.AWFragmentSettingsFavoriteContacts;
import com.cymenex.app.ui.fragments.AWFragmentSettingsGeneral;
import com.cymenex.app.ui.fragments.AWFragmentSettingsShortcuts;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

public class AWActivitySettings extends FragmentActivity {

		/**
		 * Intent extra keys a caller fills before starting this activity; the layout key is
		 * required and must hold one of the layout values below, while the title key is optional.
		 */
		public static final String KEY_SETTINGS_LAYOUT = "SETTINGS_LAYOUT_KEY";
		public static final String KEY_SETTINGS_TITLE = "SETTINGS_TITLE_KEY";

		/**
		 * Values accepted under the layout key; onCreate compares them with equals, so any other
		 * string, including a differently cased one, ends the activity.
		 */
		public static final String SETTINGS_LAYOUT_GENERAL = "SETTINGS_LAYOUT_GENERAL";
		public static final String SETTINGS_LAYOUT_QUICK_LAUNCH = "SETTINGS_LAYOUT_QUICK_LAUNCH";
		public static final String SETTINGS_LAYOUT_FAVORITE_CONTACTS = "SETTINGS_LAYOUT_FAVORITE_CONTACTS";
		public static final String SETTINGS_LAYOUT_SHORTCUTS = "SETTINGS_LAYOUT_SHORTCUTS";


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView adds content, otherwise the
		// platform throws, so this order must stay.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_cymenex_settings);

		// setup action bar with a back arrow
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(com.cymenex.coffee.R.color.cymenex_background));
		actionBar.show();

		// read which layout settings screen to display - e.g. QUICK LAUNCH
		// options or GENERAL settings
		Bundle params = this.getIntent().getExtras();
		// The extras bundle and this value must both be present, since getExtras and the equals
		// calls below are used without null checks.
		String layout = params.getString(KEY_SETTINGS_LAYOUT);

		// open fragment for selected layout
		if (layout.equals(SETTINGS_LAYOUT_SHORTCUTS)) {
			// show settings to edit replies (aka canned messages, quick
			// replies)
			actionBar.setIcon(R.drawable.ic_shortcut_small);
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// replace rather than add leaves a single fragment in the container; because this
			// branch also runs when the activity is recreated, a restored fragment is swapped for
			// a new one.
			ft.replace(R.id.settings_activity_container, AWFragmentSettingsShortcuts.create());
			ft.commit();

			Analytics.trackEvent("SMS Replies Page View", new JSONObject());

		} else if (layout.equals(SETTINGS_LAYOUT_QUICK_LAUNCH)) {
			// show quick launch options
			actionBar.setIcon(R.drawable.ic_quicklaunch_small);
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.settings_activity_container, AWFragmentSettingsAppLaunchMethod.create());
			ft.commit();

			Analytics.trackEvent("Quick Launch Options Page View", new JSONObject());
		} else if (layout.equals(SETTINGS_LAYOUT_FAVORITE_CONTACTS)) {
			// show favorite contacts
			actionBar.setIcon(R.drawable.ic_contact_small);
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.settings_activity_container, AWFragmentSettingsFavoriteContacts.create());
			ft.commit();

			Analytics.trackEvent("Favorite Contacts Page View", new JSONObject());
		} else if (layout.equals(SETTINGS_LAYOUT_GENERAL)) {
			// show general setttings
			actionBar.setIcon(R.drawable.ic_settings_small);
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.settings_activity_container, AWFragmentSettingsGeneral.create());
			ft.commit();

	

			Analytics.trackEvent("Upload SMS Page View", new JSONObject());
		} else {
			// invalid layout - cancel settings
			Log.w("AWActivitySettings", "Unrecognized layout ID: " + layout);
			// finish only schedules the close, so execution continues and the title below is still
			// set.
			finish();
		}

		// set title for activity
		String title = params.getString(KEY_SETTINGS_TITLE, "Settings");
		this.setTitle(title);
	}

	/**
	 * Calling the base implementation lets FragmentActivity route results that were requested by
	 * its fragments back to them.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// call base implementation
		super.onActivityResult(requestCode, resultCode, data);

		// read which layout settings screen to display - e.g. QUICK LAUNCH
		// options or GENERAL settings
		Bundle params = this.getIntent().getExtras();
		String layout = params.getString(KEY_SETTINGS_LAYOUT);

	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Every menu item, not only the home arrow, is handled as a back press and reported as
	 * consumed by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		this.onBackPressed();
	    return true;
	}

}
