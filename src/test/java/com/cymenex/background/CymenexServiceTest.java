/*
 * Exercises the phone's background service in a fresh process with the watch connected and the
 * contacts and SMS tables served by PhoneProviders. Code that starts the service only queues an
 * intent, so handOn replays that intent into the running service and idles; each test calls it
 * after every action that starts the service. The tests cover four things: favourites taken from
 * starred contacts on first start only, screen-state messages for screen off and unlock, and the
 * resend of initialize and settings when the watch reconnects. They also check the status
 * notification, which is replaced in place and opens the launcher.
 */
package com.cymenex.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cymenex.Host;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.background.SMSReceiverTest.PhoneProviders;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CymenexServiceTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		PhoneProviders.install();
	}

	/** Android hands the intent the program started for the service to the running service. */
	private static void handOn(CymenexService service) {
		// The queued start intent is passed with no flags and start id 2. The idle then runs what
		// the service posted.
		service.onStartCommand(Host.nextStartedService(CymenexService.class), 0, 2);
		Host.idle();
	}

	@Test
	public void favouritesAreSetFromStarredContactsOnlyOnFirstStart() throws Exception {
		PhoneProviders.phone(21, "Zoe Park", "+15550000021", true);
		PhoneProviders.phone(21, "Zoe Park", "+15550000022", true);
		// Marks Zoe's second number as her default. The favourite built for her must carry that
		// number, not the first row's.
		PhoneProviders.db.execSQL("UPDATE phone SET is_super_primary = 1 WHERE data1 = '+15550000022'");
		PhoneProviders.phone(22, "Ann Lee", "+15550000023", true);
		PhoneProviders.phone(23, "Bob Ray", "+15550000024", false);
		Host.startPhoneService();
		List<AWContact> favorites = AWSettings.getFavoriteContacts(Host.app());
		// Three starred rows give two favourites: Zoe's two numbers form one contact, and
		// unstarred Bob is left out.
		assertEquals(2, favorites.size());
		assertEquals("Ann Lee", favorites.get(0).getDisplayName());
		assertEquals("+15550000022", favorites.get(1).getPrimaryPhoneNumber()); // Zoe's default number
		assertTrue(favorites.get(1).getIsFavorite());

		// The user takes Ann off; after a restart with Bob starred too, the list stays the user's.
		AWSettings.setFavoriteContacts(Host.app(), new ArrayList<>(favorites.subList(1, 2)));
		// Stars every row, Bob included. A rebuild from the starred rows on this restart would
		// give three favourites instead of one.
		PhoneProviders.db.execSQL("UPDATE phone SET starred = 1");
		Host.newProcess();
		Host.startPhoneService();
		assertEquals(1, AWSettings.getFavoriteContacts(Host.app()).size());
	}

	@Test
	public void screenOffAndUnlockSendTheScreenState() {
		CymenexService service = Host.startPhoneService();
		DataLayerHost.takeMessages();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // to the receiver the service registered
		Host.idle();
		// Each broadcast is followed by handOn so the service processes the start intent queued
		// for it.
		handOn(service);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); // to the manifest's receiver
		Host.idle();
		handOn(service);
		List<Object> states = Host.sent("/phoneScreenState");
		assertEquals(2, states.size());
		// Screen off is sent as a single 0 byte and unlock as a single 1 byte, in broadcast order.
		assertArrayEquals(new byte[] { 0 }, (byte[]) states.get(0));
		assertArrayEquals(new byte[] { 1 }, (byte[]) states.get(1));
	}

	@Test
	public void watchConnectResendsInitializeAndSettings() {
		CymenexService service = Host.startPhoneService();
		DataLayerHost.takeMessages();
		// The Wear listener service is built on its own. Its peer callbacks are given a lambda
		// returning Host.WATCH.
		AndroidWearListenerService listener = Robolectric.buildService(AndroidWearListenerService.class).create().get();
		listener.onPeerConnected(() -> Host.WATCH);
		handOn(service);
		// Only the messages caused by the reconnect are taken, because the start-up traffic was
		// drained right after the service started.
		List<DataLayerHost.SentMessage> messages = DataLayerHost.takeMessages();
		assertEquals(1, Host.sent(messages, "/start/Initialize").size());
		assertEquals(1, Host.sent(messages, "/settings").size());
		// The wear manager's mWatchConnected flag follows the peer callbacks: true after connect,
		// false after disconnect.
		assertTrue(service.getWearManager().mWatchConnected);

		listener.onPeerDisconnected(() -> Host.WATCH);
		handOn(service);
		assertFalse(service.getWearManager().mWatchConnected);
	}

	@Test
	public void statusNotificationOpensTheLauncher() throws Exception {
		CymenexService service = Host.startPhoneService();
		for (String text : Arrays.asList("Watch connected", "Watch disconnected")) {
			// Message code 3008 with title and text extras has the service post its status
			// notification. The loop posts it twice, with different text each time.
			Host.app().startService(new Intent(Host.app(), CymenexService.class).putExtra("message", 3008)
					.putExtra("notification_title", "Cymenex").putExtra("notification_text", text));
			handOn(service);
		}
		List<Notification> posted = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size()); // the second replaced the first
		assertEquals("Cymenex", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Watch disconnected", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// Firing the notification's content intent must start the launcher activity.
		posted.get(0).contentIntent.send();
		assertEquals(AWActivityCymenex.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
