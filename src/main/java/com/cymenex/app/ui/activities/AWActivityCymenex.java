/*
 * Wires the launcher rows and the watch's "page" extra into one path: each row click and each
 * recognized page both reach openSettings, which starts AWActivitySettings with a layout key and a
 * title. The extra is read from the creating intent in onCreate and from any later intent in
 * onNewIntent. onResume refreshes the tutorial view for the phone's main screen whenever this
 * screen comes back.
 */
package com.cymenex.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymenex.android.R;
import com.cymenex.app.ui.AWViewTutorial;
import com.cymenex.background.CymenexService;
import com.cymenex.coffee.models.AWTutorial;

/**
 * The phone's main screen: starts the background service and leads to the four settings pages.
 * An intent's "page" extra (sent by the watch) opens that page straight away.
 */
public class AWActivityCymenex extends Activity {

	private static final String EXTRA_PAGE = "page";
	private static final String PAGE_QUICK_LAUNCH_OPTIONS = "QuickLaunchOptions";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cymenex);

		// Runs on every creation; starting a service that is already running hands it another
		// start command instead of creating a second instance.
		startService(new Intent(this, CymenexService.class));

		setSettingsRow(R.id.row_shortcuts, AWActivitySettings.SETTINGS_LAYOUT_SHORTCUTS, "Shortcuts");
		setSettingsRow(R.id.row_quick_launch, AWActivitySettings.SETTINGS_LAYOUT_QUICK_LAUNCH, "Quick Launch");
		setSettingsRow(R.id.row_favorite_contacts, AWActivitySettings.SETTINGS_LAYOUT_FAVORITE_CONTACTS, "Favorite Contacts");
		setSettingsRow(R.id.row_general, AWActivitySettings.SETTINGS_LAYOUT_GENERAL, "General");

		openPage(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so a later getIntent sees this one, whose page extra
		// openPage then removes.
		setIntent(intent);
		openPage(intent);
	}

	protected void onResume() {
		super.onResume();
		AWViewTutorial tutorialView = (AWViewTutorial) findViewById(R.id.tutorial_view);
		tutorialView.update(this, AWTutorial.Screen.PHONE_MAIN, null);
	}

	/**
	 * The layout and title are final so the click listener can capture them; each row keeps its
	 * own pair.
	 */
	private void setSettingsRow(int rowId, final String layout, final String title) {
		findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings(layout, title);
			}
		});
	}

	private void openPage(Intent intent) {
		String page = intent.getStringExtra(EXTRA_PAGE);
		// Removed once handled, so a recreated activity does not open the page again.
		intent.removeExtra(EXTRA_PAGE);
		// With no extra, page is null, and calling equals on the constant turns that into false
		// rather than a crash.
		if (PAGE_QUICK_LAUNCH_OPTIONS.equals(page)) {
			openSettings(AWActivitySettings.SETTINGS_LAYOUT_QUICK_LAUNCH, "Quick Launch");
		}
	}

	private void openSettings(String layout, String title) {
		Intent intent = new Intent(this, AWActivitySettings.class);
		intent.putExtra(AWActivitySettings.KEY_SETTINGS_LAYOUT, layout);
		intent.putExtra(AWActivitySettings.KEY_SETTINGS_TITLE, title);
		startActivity(intent);
	}
}
