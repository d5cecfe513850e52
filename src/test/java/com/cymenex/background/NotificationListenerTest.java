/*
 * Checks how the notification listener reacts to other apps' notifications. The listener is bound,
 * a watch is connected and a default SMS package is set. A removed notification from the default
 * SMS app sends its texts to the watch to be cancelled, while another app's removal is ignored. A
 * posted notification from a listed messaging app is tracked through an analytics log entry, and
 * an unlisted app's is not. posted wraps a Notification in a StatusBarNotification for a given
 * package.
 */
package com.cymenex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.cymenex.Host;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
	private static final String SMS_APP = "com.android.messaging";
	private NotificationListener listener;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		// Makes com.android.messaging the default SMS app before the service starts. The removal
		// test expects only this package's notifications to reach the watch.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
		Host.startPhoneService();
		DataLayerHost.takeMessages();
		// The user grants notification access: Android binds the listener.
		listener = Robolectric.buildService(NotificationListener.class).create().bind().get();
		assertTrue(NotificationListener.isNotificationAccessEnabled());
	}

	private static StatusBarNotification posted(String packageName, Notification notification) {
		// The package name also serves as the op package. Each call uses id 1, no tag and the
		// current user.
		return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
	}

	@Test
	public void removedSmsAppNotificationCancelsItsTextsOnTheWatch() {
		Notification sms = new Notification.Builder(Host.app()).setContentTitle("Ann Lee").setContentText("2 new messages")
				.setStyle(new Notification.InboxStyle().addLine("Running late").addLine("See you at six")).build();
		listener.onNotificationRemoved(posted("com.whatsapp", sms)); // not the SMS app: nothing to cancel
		listener.onNotificationRemoved(posted(SMS_APP, sms));
		List<Object> cancels = Host.sent("/cancelNotification");
		assertEquals(1, cancels.size());
		// The cancel payload lists the title, then each inbox line in order, then the content
		// text.
		assertEquals(Arrays.asList("Ann Lee", "Running late", "See you at six", "2 new messages"), cancels.get(0));
	}

	@Test
	public void postedNotificationOfAListedMessagingAppIsTracked() {
		Notification chat = new Notification.Builder(Host.app()).setContentTitle("Bob").build();
		listener.onNotificationPosted(posted("com.example.mail", chat));
		listener.onNotificationPosted(posted("org.telegram.messenger", chat));
		// Counts the IM-notification analytics entries. Each must name Telegram, and the mail app
		// must add none.
		int tracked = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CymenexAnalytics")) {
			if (item.msg.startsWith("Received IM Notification")) {
				assertTrue(item.msg.contains("org.telegram.messenger"));
				tracked++;
			}
		}
		assertEquals(1, tracked);
	}
}
