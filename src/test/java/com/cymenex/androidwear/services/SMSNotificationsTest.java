/*
 * Tests the watch's handling of SMS batches from the phone under Robolectric. Each test starts a
 * fresh Host process with the phone node connected and the watch view service running, with one
 * favourite contact stored. SMS batches go in on the "/receivedSMS" path, and the tests read what
 * the shadow NotificationManager holds under each sender's number as tag. The helpers build
 * ReceivedSms values, find a posted notification, pull the saved intent behind a named wearable
 * action, and run a service on an intent. The tests then follow those intents into activities and
 * services and check the messages sent back.
 */
package com.cymenex.androidwear.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWNotificationClosedService;
import com.cymenex.androidwear.Services.AWOpenOnPhoneService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.androidwear.UI.notifications.AWActivitySMSNotification;
import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.ReceivedSms;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMSNotificationsTest {
	/**
	 * The two sender numbers, which are also the tags the notifications are looked up by in
	 * posted().
	 */
	private static final String ANN = "+12025550142", MUM = "+12025550187";

	@Before
	public void setUp() throws Exception {
		// A new process comes first, then the phone node, then the watch service, so the service
		// starts with a connected peer.
		Host.newProcess();
		DataLayerHost.connectNode(Host.PHONE);
		Host.startWatchViewService();
		// Mum is a favourite (by another spelling of her number) with her own vibration.
		AWContact mum = new AWContact(7, "Mum", "(202) 555-0187");
		mum.setIsFavorite(true);
		mum.setVibrationPattern(new ArrayList<>(Arrays.asList(0L, 400L, 100L, 400L)));
		// The favourites are stored after the service is up and before any SMS arrives.
		AWSettingsCommon.setFavoriteContacts(Host.app(), new ArrayList<>(Arrays.asList(mum)));
		// Drains what startup queued, so later checks see only messages caused by each test.
		DataLayerHost.takeMessages();
	}

	/**
	 * The history varargs are read as sender, message pairs: ("Ann Lee", "Running late", "Me",
	 * "Where are you?") gives senders [Ann Lee, Me] and messages [Running late, Where are you?].
	 * An odd count throws at history[i + 1]. The contact gets the given id, name and number, and
	 * the timestamp is fixed at 1000.
	 */
	private static ReceivedSms sms(long id, String name, String number, String text, String... history) {
		ReceivedSms.History h = new ReceivedSms.History();
		h.senders = new ArrayList<>();
		h.messages = new ArrayList<>();
		for (int i = 0; i < history.length; i += 2) {
			h.senders.add(history[i]);
			h.messages.add(history[i + 1]);
		}
		return new ReceivedSms(text, number, 1000L, new AWContact(id, name, number), null, h);
	}

	/**
	 * All SMSes go in one list, so a single "/receivedSMS" message carries the whole batch.
	 */
	private static void receive(ReceivedSms... smses) {
		Host.toWatch("/receivedSMS", new ArrayList<>(Arrays.asList(smses)));
	}

	private static Notification posted(String tag) {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Robolectric returns null when nothing is posted under this tag with the SMS id, which
		// the cancel check below relies on.
		return shadowOf(nm).getNotification(tag, AWNotificationsFactory.SMS_NOTIFICATION_ID);
	}

	/** What Android hands on when the user picks the notification's action with that title. */
	private static Intent action(String tag, String title) {
		// Reads the actions from the WearableExtender rather than the notification's own action
		// list, and returns null when no title matches.
		for (NotificationCompat.Action a : new NotificationCompat.WearableExtender(posted(tag)).getActions()) {
			if (a.title.equals(title)) return shadowOf(a.actionIntent).getSavedIntent();
		}
		return null;
	}

	private static void startService(Class<? extends android.app.Service> cls, Intent intent) {
		// Runs create, then one start command with flags 0 and start id 1, and then idles so work
		// the service queued is done before any assertion.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		Host.idle();
	}

	@Test
	public void twoSendersGetOneGroupedNotificationEach() {
		// The first sender brings a two-entry history. The second brings none and sends the name
		// "Mother".
		receive(sms(3, "Ann Lee", ANN, "Running late", "Ann Lee", "Running late", "Me", "Where are you?"),
				sms(9, "Mother", MUM, "Call me"));

		Notification ann = posted(ANN), mum = posted(MUM);
		assertEquals("Ann Lee", ann.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Running late", ann.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The title comes from the stored favourite, not from the name in the SMS, even though the
		// favourite's number is written in another format.
		assertEquals("Mum", mum.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(AWNotificationsFactory.GROUP_KEY_COFFEE_SMS_NOTIFICATIONS, ann.getGroup());
		assertEquals(AWNotificationsFactory.GROUP_KEY_COFFEE_SMS_NOTIFICATIONS, mum.getGroup());
		// Mum's vibration is her own; Ann's was re-posted silently into the group.
		assertArrayEquals(new long[]{0, 400, 100, 400}, mum.vibrate);
		assertArrayEquals(new long[0], ann.vibrate);
		// The history page, oldest first.
		List<Notification> pages = new NotificationCompat.WearableExtender(ann).getPages();
		assertEquals(1, pages.size());
		// The pairs were given newest first and come out reversed, each sender above its message,
		// with a blank line between entries.
		assertEquals("Me\nWhere are you?\n\nAnn Lee\nRunning late",
				pages.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// One entry per sender in the batch.
		assertEquals(2, AWBackgroundViewService.getContactIDtoMessageMap().size());

		// Each card's display activity shows its own heading and body.
		PendingIntent display = new NotificationCompat.WearableExtender(ann).getDisplayIntent();
		// The display intent's saved intent is what launches the card activity; setup() runs it
		// through create, start and resume.
		AWActivitySMSNotification card = Robolectric.buildActivity(AWActivitySMSNotification.class,
				shadowOf(display).getSavedIntent()).setup().get();
		assertEquals("Ann Lee", ((TextView) card.findViewById(R.id.heading)).getText().toString());
		assertEquals("Running late", ((TextView) card.findViewById(R.id.body)).getText().toString());
	}

	@Test
	public void historyOffAndDefaultVibrationThenSilencedWhileThePhoneIsUnlocked() {
		// Both settings are changed before the first SMS, so they already apply to it.
		AWSettingsCommon.setShowSMSHistory(Host.app(), false);
		AWSettingsCommon.setSilenceWhenUnlocked(Host.app(), true);

		receive(sms(3, "Ann Lee", ANN, "Running late", "Ann Lee", "Running late"));
		// This sender has no pattern of its own, so the pattern seen here is the default.
		assertArrayEquals(new long[]{0, 150, 200, 150}, posted(ANN).vibrate);
		// With history turned off, no page is added even though the SMS carries a history.
		assertTrue(new NotificationCompat.WearableExtender(posted(ANN)).getPages().isEmpty());

		// After this screen-state message, with silence-when-unlocked on, the next sender's
		// notification is expected to have an empty vibration even though that sender has its own
		// pattern.
		Host.toWatch("/phoneScreenState", new byte[]{1});
		receive(sms(9, "Mother", MUM, "Call me"));
		assertArrayEquals(new long[0], posted(MUM).vibrate);
	}

	@Test
	public void actionsReplyOpenOnPhoneDeleteAndCancelFromThePhone() throws Exception {
		receive(sms(3, "Ann Lee", ANN, "Running late"), sms(9, "Mother", MUM, "Call me"));

		// Reply via SMS opens the send-message flow on its options page, replying to favourite Mum.
		DataLayerHost.takeMessages();
		Robolectric.buildActivity(AWActivitySendMessageFlow.class, action(MUM, "Reply via SMS")).setup();
		JSONObject pushed = null;
		// Only the last "TopLevelOptions Pushed" event is kept, because each match overwrites
		// pushed.
		for (Object event : Host.sent("/trackEvent")) {
			SharedConstants.EventTagAndParams e = (SharedConstants.EventTagAndParams) event;
			if (e.event.equals("TopLevelOptions Pushed")) pushed = new JSONObject(e.paramsJSON);
		}
		// 7 is the stored favourite's id, not the 9 carried in the SMS, so the reply targets the
		// favourite entry.
		assertEquals(7, pushed.getLong("Tax Contact ID"));
		assertTrue(pushed.getBoolean("Tax Reply"));

		// Open on Phone sends the number and shows the confirmation.
		startService(AWOpenOnPhoneService.class, action(ANN, "Open on Phone"));
		// Exactly one "/openOnPhone" message, and its payload is the sender's number.
		assertEquals(Arrays.asList(ANN), Host.sent("/openOnPhone"));
		assertEquals(android.support.wearable.activity.ConfirmationActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		// The phone read Mum's message: its notification goes, Ann's stays.
		Host.toWatch("/cancelNotification", new ArrayList<>(Arrays.asList("Mother", "Call me")));
		// Only the matching sender's notification is removed.
		assertNull(posted(MUM));
		assertNotNull(posted(ANN));

		// Swiping Ann's away marks it read on the phone.
		startService(AWNotificationClosedService.class, shadowOf(posted(ANN).deleteIntent).getSavedIntent());
		List<Object> read = Host.sent("/markSMSRead");
		assertEquals(1, read.size());
		assertEquals(ANN, ((SharedConstants.AddressAndMessage) read.get(0)).canonicalizedAddress);
		assertEquals("Running late", ((SharedConstants.AddressAndMessage) read.get(0)).message);
		// The swiped sender's entry leaves the map; it is checked by the number string.
		assertFalse(AWBackgroundViewService.getContactIDtoMessageMap().containsKey(ANN));
	}
}
