/*
 * Tests the watch's quick-launch tutorial notification. setUp marks the "TutorialSendNewMessage"
 * tutorial done before starting the watch view service, which then posts the notification under
 * its tag and id. The NotificationManager and that notification are kept in fields. One test fires
 * the notification's first wearable action into AWOpenOnPhoneService. The other fires its delete
 * intent into AWTrackEventService. Each test checks the Data Layer messages that result.
 */
package com.cymenex.androidwear.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.wearable.activity.ConfirmationActivity;

import com.cymenex.Host;
import com.cymenex.androidwear.Services.AWOpenOnPhoneService;
import com.cymenex.androidwear.Services.AWTrackEventService;
import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchServicesTest {
	private NotificationManager nm;
	private Notification quickLaunch;

	/** A watch whose get-started tutorial is done gets the quick-launch notification when its service starts. */
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.PHONE);
		// The tutorial is stored before the service starts, because the service start is what
		// posts the notification.
		AWSettingsCommon.storeCompletedTutorial(Host.app(), "TutorialSendNewMessage");
		Host.startWatchViewService();
		// Drains the startup messages so each test's Host.sent sees only its own.
		DataLayerHost.takeMessages();
		nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		quickLaunch = shadowOf(nm).getNotification(AWNotificationsFactory.QUICK_LAUNCH_TUTORIAL_TAG,
				AWNotificationsFactory.QUICK_LAUNCH_TUTORIAL_NOTIFICATION_ID);
	}

	@Test
	public void openOnPhoneOpensThePhoneAppAtThePageAndClearsTheNotification() throws Exception {
		// The first action in the wearable extender is the one expected to open the phone.
		Notification.Action open = new Notification.WearableExtender(quickLaunch).getActions().get(0);
		assertEquals("Open on Phone", open.title.toString());
		Robolectric.buildService(AWOpenOnPhoneService.class, shadowOf(open.actionIntent).getSavedIntent()).create().startCommand(0, 1);
		Host.idle();

		List<DataLayerHost.SentMessage> messages = DataLayerHost.takeMessages();
		// The page name sent here is the same one PhoneStartTest passes to the phone's launcher to
		// open its quick-launch settings.
		assertEquals(Arrays.asList("QuickLaunchOptions"), Host.sent(messages, "/openCoffeeAppOnPhone"));
		SharedConstants.EventTagAndParams event = (SharedConstants.EventTagAndParams) Host.sent(messages, "/trackEvent").get(0);
		assertEquals("Opened Coffee App on Phone", event.event);
		assertTrue(new JSONObject(event.paramsJSON).getBoolean("From QuickLaunch Tutorial"));
		assertEquals(ConfirmationActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// Opening on the phone also removes the notification.
		assertNull(shadowOf(nm).getNotification(AWNotificationsFactory.QUICK_LAUNCH_TUTORIAL_TAG,
				AWNotificationsFactory.QUICK_LAUNCH_TUTORIAL_NOTIFICATION_ID));
	}

	@Test
	public void swipingItAwayTracksTheEvent() {
		// The delete intent is what a swipe fires, so running it stands in for the user clearing
		// the card.
		Robolectric.buildService(AWTrackEventService.class, shadowOf(quickLaunch.deleteIntent).getSavedIntent()).create().startCommand(0, 1);
		Host.idle();

		List<Object> events = Host.sent("/trackEvent");
		// Exactly one event, so the swipe is tracked once.
		assertEquals(1, events.size());
		assertEquals("QuickLaunch Notification Cleared By User", ((SharedConstants.EventTagAndParams) events.get(0)).event);
	}
}
