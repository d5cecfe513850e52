/*
 * Checks the quick-launch settings page. Choosing a launch method in the spinner stores it,
 * updates the description text, sends it to the watch and decides whether the show-tap-area button
 * is visible. Clicking that button sends one request to the watch. The watch model is stored as
 * "Moto 360" before the page opens, so the motion method's description carries the unreliability
 * note.
 */
package com.cymenex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.coffee.models.AWSettingsCommon.AppLaunchMethod;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.wearable.DataLayerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
	@Test
	public void pickedMethodIsSavedDescribedAndSentAndTapAreaIsShownOnTheWatch() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		AWSettings.setWatchModel(Host.app(), "Moto 360");
		AWActivitySettings page = Host.openSettings(R.id.row_quick_launch);
		Spinner spinner = (Spinner) page.findViewById(R.id.spinner_app_launch_method);
		TextView description = (TextView) page.findViewById(R.id.textView_launch_description);
		View showTapArea = page.findViewById(R.id.button_show_tap_area);
		// The page opens on DISABLED with the manual-launch description. The messages sent up to
		// this point are then drained.
		assertEquals(AppLaunchMethod.DISABLED, spinner.getSelectedItem());
		assertEquals("Manually launch Coffee", description.getText().toString());
		DataLayerHost.takeMessages();

		// A motion method on a watch known to be unreliable for it carries the note.
		spinner.setSelection(AppLaunchMethod.FLICK.ordinal());
		Host.idle();
		assertEquals(AppLaunchMethod.FLICK, AWSettings.getAppLaunchMethod(page));
		assertTrue(description.getText().toString().endsWith("NOTE:\n This is unreliable on the Moto 360"));
		// The tap-area button is hidden for the motion method and shown for the screen-touch
		// method.
		assertEquals(View.GONE, showTapArea.getVisibility());

		spinner.setSelection(AppLaunchMethod.TOUCH_SCREEN_LEFT.ordinal());
		Host.idle();
		assertEquals(AppLaunchMethod.TOUCH_SCREEN_LEFT, AWSettings.getAppLaunchMethod(page));
		assertTrue(description.getText().toString().startsWith("Touch and hold the top LEFT"));
		assertEquals("TOUCH_SCREEN_LEFT", Host.lastSettings().getString("AppLaunchMethod"));

		assertEquals(View.VISIBLE, showTapArea.getVisibility());
		showTapArea.performClick();
		Host.idle();
		assertEquals(1, Host.sent("/showLaunchTapArea").size());
	}
}
