/*
 * Follows the reply tutorial from its notification into the send-message flow. Starting the
 * background view service posts the tutorial notification under TAG and ID. replyFromNotification
 * builds the flow from the saved intent of the notification's first wearable action, and
 * readOverlay taps through the tutorial overlay until it hides, collecting each message it shows.
 * The tests check which grid cells the tutorial lets through, that no SMS is sent, and the
 * "/tutorialStepComplete" and "/trackEvent" messages to the phone. They also check
 * AWTutorialManager's state and that the quick launch notification takes the tutorial
 * notification's place. The tutorial starts over when the flow is left midway; it is skipped when
 * its notification is cleared or the watch starts a third time with it unfinished.
 */
package com.cymenex.androidwear.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWCancelTutorialService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.androidwear.UI.pages.AWPageCategoryPicker;
import com.cymenex.androidwear.UI.pages.AWPageMessageBrowser;
import com.cymenex.androidwear.UI.pages.AWPageMessageConfirmation;
import com.cymenex.androidwear.UI.pages.AWPageTopLevelOptions;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.SharedConstants;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The reply tutorial, from its notification through the send-message flow. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTutorialTest {
	private static final String TAG = "REPLY_TUTORIAL_TAG";
	private static final int ID = 432153;
	/**
	 * The flow is kept as a controller so a test can pause and stop it.
	 */
	private ActivityController<AWActivitySendMessageFlow> flow;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.PHONE);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The user picks "Reply via SMS" on the tutorial notification; Android starts what it names. */
	private void replyFromNotification() {
		Notification notification = shadowOf(notifications()).getNotification(TAG, ID);
		assertEquals("SMS from Coffee", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The first action in the wearable extender is the reply. Its PendingIntent's saved intent
		// is what Android would start.
		Notification.Action reply = new Notification.WearableExtender(notification).getActions().get(0);
		assertEquals("Reply via SMS", reply.title.toString());
		flow = Robolectric.buildActivity(AWActivitySendMessageFlow.class, shadowOf(reply.actionIntent).getSavedIntent()).setup();
		// Idling lets the work the flow posts run before any page or overlay is read.
		Host.idle();
	}

	/** Taps through the tutorial overlay, returning its messages. */
	private List<CharSequence> readOverlay() {
		AWTutorialOverlay overlay = (AWTutorialOverlay) flow.get().findViewById(R.id.tutorialOverlay);
		List<CharSequence> messages = new ArrayList<>();
		// Each click shows the overlay's next message, and the loop stops once the overlay is no
		// longer shown.
		while (overlay.isShown()) {
			messages.add(((TextView) overlay.findViewById(R.id.tutorialMessage)).getText());
			overlay.performClick();
			Host.idle();
		}
		return messages;
	}

	private static List<String> trackedEvents() {
		List<String> events = new ArrayList<>();
		// Each "/trackEvent" payload is cast to EventTagAndParams, and only its event name is
		// kept.
		for (Object event : Host.sent("/trackEvent")) events.add(((SharedConstants.EventTagAndParams) event).event);
		return events;
	}

	@Test
	public void replyFromNotificationWalksEachStepToQuickLaunchNotification() {
		Host.startWatchViewService();
		replyFromNotification();

		assertTrue(Host.topPage(flow.get()) instanceof AWPageTopLevelOptions);
		List<CharSequence> options = readOverlay();
		assertEquals("You have multiple options for replying", options.get(0).toString());
		// The third overlay message on this page holds exactly one image span.
		assertEquals(1, ((Spanned) options.get(2)).getSpans(0, options.get(2).length(), ImageSpan.class).length);
		Host.clickItem(flow.get(), R.id.categoriesGridView, 2); // only Statement may be picked
		assertTrue(Host.topPage(flow.get()) instanceof AWPageTopLevelOptions);
		// Position 3 is taken, and the flow moves on to the category picker.
		Host.clickItem(flow.get(), R.id.categoriesGridView, 3);

		assertTrue(Host.topPage(flow.get()) instanceof AWPageCategoryPicker);
		assertEquals("Messages are organized into categories", readOverlay().get(0).toString());
		Host.clickItem(flow.get(), R.id.categoriesGridView, 1); // only Positive may be picked
		assertTrue(Host.topPage(flow.get()) instanceof AWPageCategoryPicker);
		// Position 0 is accepted.
		Host.clickItem(flow.get(), R.id.categoriesGridView, 0);

		assertTrue(Host.topPage(flow.get()) instanceof AWPageMessageBrowser);
		assertEquals("Messages with red text can be modified", readOverlay().get(0).toString());
		Host.clickMessage(flow.get(), "Yeah, I guess");
		Host.clickMessage(flow.get(), "I guess");

		assertTrue(Host.topPage(flow.get()) instanceof AWPageMessageConfirmation);
		assertEquals("Yeah, I guess", ((TextView) Host.topPage(flow.get()).getRootView().findViewById(R.id.messageTextView)).getText().toString());
		assertEquals(2, readOverlay().size());
		// Waiting 3400 ms turns the confirmation page into the sent page, which shows the
		// tutorial's last message even though no SMS went out.
		Host.idle(3400);
		assertEquals("Once you've sent a message you can save it as a shortcut", readOverlay().get(0).toString());

		// The tutorial is done; nothing was sent and its notification gives way to quick launch's.
		List<DataLayerHost.SentMessage> sent = DataLayerHost.takeMessages();
		assertTrue(Host.sent(sent, "/sendSMS").isEmpty());
		// Six steps are reported as complete to the phone.
		assertEquals(6, Host.sent(sent, "/tutorialStepComplete").size());
		assertNull(AWTutorialManager.getActiveTutorial());
		assertTrue(AWTutorialManager.isTutorialCompleted(AWTutorialManager.TUTORIAL_REPLY));
		assertNull(shadowOf(notifications()).getNotification(TAG, ID));
		assertNotNull(shadowOf(notifications()).getNotification("QUICK_LAUNCH_TUTORIAL_TAG", 54334));
		Host.idle(3000);
		// 3000 ms after the last step, the flow finishes.
		assertTrue(flow.get().isFinishing());
	}

	@Test
	public void leavingTheFlowMidwayStartsTheTutorialAgain() {
		Host.startWatchViewService();
		replyFromNotification();
		readOverlay();
		// Reading the first page's overlay completes two steps.
		assertEquals(2, AWTutorialManager.getActiveTutorial().getNumCompletedSteps());

		// Pausing and stopping the flow, without destroying it, sets the completed steps back to
		// 0.
		flow.pause().stop();
		assertEquals(0, AWTutorialManager.getActiveTutorial().getNumCompletedSteps());
		replyFromNotification();
		// Coming back shows the first page's three messages again.
		assertEquals(3, readOverlay().size());
	}

	@Test
	public void clearingTheNotificationSkipsTutorialAndPhoneResetStartsItAgain() throws Exception {
		Host.startWatchViewService();
		// The start-up messages are dropped, so trackedEvents only sees what clearing the
		// notification sends.
		DataLayerHost.takeMessages();
		// The user swipes the notification away; Android starts its delete intent.
		Intent delete = shadowOf(shadowOf(notifications()).getNotification(TAG, ID).deleteIntent).getSavedIntent();
		// The notification is cancelled as the swipe would do, and then its delete intent is
		// started as AWCancelTutorialService.
		notifications().cancel(TAG, ID);
		Robolectric.buildService(AWCancelTutorialService.class, delete).create().startCommand(0, 1);
		assertTrue(trackedEvents().contains("Tutorial Skipped by Clearing"));
		assertNull(AWTutorialManager.getActiveTutorial());

		// The watch restarts: no tutorial again, the quick launch notification instead.
		Host.newProcess();
		// After the restart, the tutorial stays skipped.
		Host.startWatchViewService();
		assertNull(AWTutorialManager.getActiveTutorial());
		assertNull(shadowOf(notifications()).getNotification(TAG, ID));
		assertNotNull(shadowOf(notifications()).getNotification("QUICK_LAUNCH_TUTORIAL_TAG", 54334));

		// A "/resetTutorial" message from the phone makes the reply tutorial active again.
		Host.toWatch("/resetTutorial", null);
		assertTrue(AWTutorialManager.isTutorialActive(AWTutorialManager.TUTORIAL_REPLY));
		replyFromNotification();
		assertEquals("You have multiple options for replying", readOverlay().get(0).toString());
	}

	@Test
	public void tutorialIsSkippedOnTheThirdStartUnfinished() throws Exception {
		// The first two starts each leave the tutorial active and unfinished.
		for (int start = 1; start <= 2; start++) {
			Host.newProcess();
			Host.startWatchViewService();
			assertTrue(AWTutorialManager.isTutorialActive(AWTutorialManager.TUTORIAL_REPLY));
		}
		// The notifications are cleared so the checks below only see what the third start posts.
		notifications().cancelAll();
		Host.newProcess();
		// The phone is connected on the third start only, so the skip event has somewhere to go.
		DataLayerHost.connectNode(Host.PHONE);
		Host.startWatchViewService();
		assertFalse(AWTutorialManager.isTutorialActive(AWTutorialManager.TUTORIAL_REPLY));
		assertTrue(trackedEvents().contains("Skip Tutorial From Spamming"));
		assertNull(shadowOf(notifications()).getNotification(TAG, ID));
		assertNotNull(shadowOf(notifications()).getNotification("QUICK_LAUNCH_TUTORIAL_TAG", 54334));
	}
}
