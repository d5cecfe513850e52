/*
 * Drives the General settings page in a Robolectric process with a watch connected, then checks
 * each change twice: once as the value stored in AWSettings and once in the settings JSON last
 * sent to the watch. setUp opens the page from its launcher row and drains the messages sent
 * during start-up. Every click goes through click, which idles the main looper so the work the
 * click posted has run before anything is checked. One test covers the two toggles and the
 * SMS-upload switch behind Help us improve. The other records a custom vibration from timed taps,
 * saves it and resets it.
 */
package com.cymenex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.cymenex.Host;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.wearable.DataLayerHost;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
	private AWActivitySettings page;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		page = Host.openSettings(R.id.row_general);
		DataLayerHost.takeMessages();
	}

	@Test
	public void togglesAreSavedAndSentAndHelpUsImproveTogglesSmsUpload() throws Exception {
		// Each row click flips its stored value: silence-when-unlocked ends up true and SMS
		// history ends up false.
		click(R.id.layout_silence_when_unlocked);
		click(R.id.layout_show_sms_history);
		assertTrue(AWSettings.getSilenceWhenUnlocked(page));
		assertFalse(AWSettings.getShowSMSHistory(page));
		JSONObject settings = Host.lastSettings();
		assertTrue(settings.getBoolean("SilenceWhenUnlocked"));
		assertFalse(settings.getBoolean("ShowSMSHistory"));

		// Help us improve opens a page whose SMS-sharing cell turns upload on, and its checkbox
		// then turns it off again.
		click(R.id.layout_help_us_improve);
		click(R.id.share_sms_cell);
		assertTrue(AWSettings.getSMSUploadStatus(page));
		click(R.id.settings_alerts_list_item_checkbox);
		assertFalse(AWSettings.getSMSUploadStatus(page));
	}

	@Test
	public void defaultVibrationIsRecordedByTapsSavedSentAndReset() throws Exception {
		click(R.id.layout_default_vibration_pattern);
		View area = page.findViewById(R.id.layout_tap_custom_vibration);
		long t = SystemClock.uptimeMillis();
		// A 400 ms tap; Host.tap takes the press time and the release time.
		Host.tap(area, t, t + 400);
		// Five seconds without a tap close that recording: the next tap starts a new one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, page.findViewById(R.id.textView_tap_timeout).getVisibility());
		t = SystemClock.uptimeMillis();
		// Second recording: on for 200 ms, off for 300 ms (200 to 500), on for 150 ms (500 to
		// 650). With a leading 0 for no initial delay this gives [0, 200, 300, 150], and the
		// earlier 400 ms tap is not part of it.
		Host.tap(area, t, t + 200);
		Host.tap(area, t + 500, t + 650);
		click(R.id.button_save_custom_vibration);
		assertEquals(Arrays.asList(0L, 200L, 300L, 150L), AWSettings.getDefaultVibrationPattern(page));
		assertEquals("[0,200,300,150]", Host.lastSettings().getString("DefaultVibrationPattern"));

		// Back on the General page, open it again and reset to the default.
		click(R.id.layout_default_vibration_pattern);
		click(R.id.button_reset_custom_vibration);
		assertEquals("Vibration Reset", ShadowToast.getTextOfLatestToast());
		// Reset restores the default pattern [0, 150, 200, 150], both in storage and in what the
		// watch receives.
		assertEquals(Arrays.asList(0L, 150L, 200L, 150L), AWSettings.getDefaultVibrationPattern(page));
		assertEquals("[0,150,200,150]", Host.lastSettings().getString("DefaultVibrationPattern"));
	}

	private void click(int id) {
		page.findViewById(id).performClick();
		// Idles so that work posted by the click runs before the test checks its effect.
		Host.idle();
	}
}
