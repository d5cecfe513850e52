/*
 * Tests how the watch stores settings the phone sends as a JSON string on "/settings". The stored
 * values are read back through AWSettingsCommon. The watch answers with a WatchInfo on
 * "/watchInfo" only once, even when two settings messages arrive. When a key is missing, settings
 * that were stored before the gap stay, a later one keeps its earlier value, and one exception
 * goes to the phone.
 */
package com.cymenex.androidwear.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymenex.Host;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.WatchInfo;
import com.google.android.gms.wearable.DataLayerHost;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.PHONE);
	}

	/** The settings as the phone writes them: lists as JSON strings. */
	private static JSONObject settings() throws Exception {
		AWContact mum = new AWContact(7, "Mum", "+12025550187");
		mum.setIsFavorite(true);
		return new JSONObject()
				.put("FavoriteContactsSettings", new Gson().toJson(Arrays.asList(mum, new AWContact(3, "Ann Lee", "+12025550142"))))
				.put("SMSRepliesSettings", new Gson().toJson(Arrays.asList("On my way", "Can't talk now")))
				.put("SMSOutgoingSettings", new Gson().toJson(Arrays.asList("Home soon", "Running late")))
				.put("ShowSMSHistory", false)
				.put("DefaultVibrationPattern", new Gson().toJson(Arrays.asList(0, 300, 100, 300)))
				.put("SilenceWhenUnlocked", true)
				.put("AppLaunchMethod", "FLICK");
	}

	@Test
	public void settingsFromThePhoneAreStoredAndAnsweredOnceWithWatchInfo() throws Exception {
		Host.toWatch("/settings", settings().toString());
		// The second message differs only in ShowSMSHistory, and the read below shows that its
		// later value wins.
		Host.toWatch("/settings", settings().put("ShowSMSHistory", true).toString());

		Context ctx = Host.app();
		List<AWContact> favorites = AWSettingsCommon.getFavoriteContacts(ctx);
		assertEquals(2, favorites.size());
		assertEquals("Mum", favorites.get(0).getDisplayName());
		assertTrue(favorites.get(0).getIsFavorite());
		assertEquals(Arrays.asList("On my way", "Can't talk now"), AWSettingsCommon.getSMSReplies(ctx));
		assertEquals(Arrays.asList("Home soon", "Running late"), AWSettingsCommon.getSMSOutgoing(ctx));
		assertTrue(AWSettingsCommon.getShowSMSHistory(ctx));
		// The pattern is sent as ints and read back as Longs.
		assertEquals(Arrays.asList(0L, 300L, 100L, 300L), AWSettingsCommon.getDefaultVibrationPattern(ctx));
		assertTrue(AWSettingsCommon.getSilenceWhenUnlocked(ctx));
		assertEquals(AWSettingsCommon.AppLaunchMethod.FLICK, AWSettingsCommon.getAppLaunchMethod(ctx));

		List<Object> info = Host.sent("/watchInfo");
		// Two settings messages, but a single reply.
		assertEquals(1, info.size());
		assertEquals(Integer.valueOf(1), ((WatchInfo) info.get(0)).appVersion);
	}

	@Test
	public void settingsMissingAKeyKeepWhatCameBeforeItAndReportTheErrorToThePhone() throws Exception {
		JSONObject partial = settings();
		partial.remove("SilenceWhenUnlocked");
		Host.toWatch("/settings", partial.toString());

		// ShowSMSHistory, false in this message, was stored.
		assertFalse(AWSettingsCommon.getShowSMSHistory(Host.app()));
		// AppLaunchMethod stays DISABLED instead of taking FLICK from the message.
		assertEquals(AWSettingsCommon.AppLaunchMethod.DISABLED, AWSettingsCommon.getAppLaunchMethod(Host.app()));
		// The missing key is reported once.
		assertEquals(1, Host.sent("/logException").size());
	}
}
