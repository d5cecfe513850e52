/*
 * Drives the watch's send-message flow the way a user taps through it: a favourite contact, then a
 * top-level option, then a category and a message, then confirmation. It checks what reaches the
 * phone over the data layer. setUp connects the phone node and stores two favourite contacts, the
 * outgoing messages and the replies in the synced settings. Each test then calls launch, which
 * builds the activity and takes away the messages sent during start-up, so Host.sent only sees
 * what the test's taps produce. The helpers read the top page, the pager that holds it and a
 * list's rows; swipeBack and hear stand in for a swipe and the speech recognizer's answer.
 */
package com.cymenex.androidwear.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.androidwear.UI.pages.AWPageCategoryPicker;
import com.cymenex.androidwear.UI.pages.AWPageMessageBrowser;
import com.cymenex.androidwear.UI.pages.AWPageMessageConfirmation;
import com.cymenex.androidwear.UI.pages.AWPageShortcuts;
import com.cymenex.androidwear.UI.pages.AWPageTopLevelOptions;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.google.android.gms.wearable.DataLayerHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The send-message flow from the launcher, driven as a user taps through its pages. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageFlowTest {
	/**
	 * These are positions in the top-level options grid (categoriesGridView): 0 opens the
	 * shortcuts list, 1 starts dictation and 3 opens statements.
	 */
	private static final int SHORTCUT = 0, DICTATION = 1, STATEMENT = 3;
	/**
	 * This is the activity that launch builds. Tests that call launch read their pages through it.
	 * closedContactPickerNoLongerFollowsFavourites builds its own activity and leaves this field
	 * unset.
	 */
	private Activity flow;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// The phone node is connected before any launch so the flow's messages have somewhere to
		// go. sendingWithNoPhoneConnectedReportsFailure undoes this with DataLayerHost.reset().
		DataLayerHost.connectNode(Host.PHONE);
		// The stored order makes Ann position 0 in the favourites grid and Bob position 1. Tests
		// click by these positions and then check the matching address and contact ID.
		AWContact ann = new AWContact(11, "Ann Lee", "+15550101");
		AWContact bob = new AWContact(12, "Bob Ray", "+15550102");
		ann.setIsFavorite(true);
		bob.setIsFavorite(true);
		// Only Bob has replies of his own. The shortcuts test expects them listed ahead of the
		// general outgoing messages.
		bob.setCustomReply(new ArrayList<>(Arrays.asList("Bring snacks", "Call me back")));
		// The settings the phone syncs: favourites, outgoing messages and replies.
		AWSettingsCommon.setFavoriteContacts(Host.app(), new ArrayList<>(Arrays.asList(ann, bob)));
		// The outgoing messages follow a contact's own replies in the shortcuts list.
		AWSettingsCommon.setSMSOutgoing(Host.app(), new ArrayList<>(Arrays.asList("Hi there", "Running late")));
		// These replies are what the shortcuts entry offers when the flow is opened to reply to a
		// contact.
		AWSettingsCommon.setSMSReplies(Host.app(), new ArrayList<>(Arrays.asList("Yes", "No")));
	}

	private void launch(Intent intent) {
		// setup() runs the activity to resumed, so its first page is in place when launch returns.
		flow = Robolectric.buildActivity(AWActivitySendMessageFlow.class, intent).setup().get();
		// The flow started the background view service; Android creates it.
		Host.startWatchViewService();
		// The messages sent during start-up are taken off here, so later Host.sent lists hold only
		// what the test's actions sent.
		DataLayerHost.takeMessages();
	}

	private void launch() {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private ViewPager pager() {
		// The top page's root view sits directly inside the ViewPager, so its parent is the pager
		// that swipeBack moves.
		return (ViewPager) Host.topPage(flow).getRootView().getParent();
	}

	/**
	 * Each row is built through the adapter rather than read from the views on screen, so rows
	 * scrolled out of sight still count. Rows that are not a TextView are left out of the result.
	 */
	private static List<String> texts(AdapterView<?> list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			if (row instanceof TextView) texts.add(((TextView) row).getText().toString());
		}
		return texts;
	}

	private String shownMessage() {
		// This reads the message shown on the confirmation page (messageTextView).
		return ((TextView) Host.topPage(flow).getRootView().findViewById(R.id.messageTextView)).getText().toString();
	}

	@Test
	public void statementWithTagChoiceIsSentAndSavedAsShortcut() throws Exception {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 0);
		Host.clickItem(flow, R.id.categoriesGridView, STATEMENT);
		assertTrue(Host.topPage(flow) instanceof AWPageCategoryPicker);
		// The category picker is now on top, and position 1 is picked from its grid.
		Host.clickItem(flow, R.id.categoriesGridView, 1); // "Meet up"
		Host.clickMessage(flow, "Meet me at home"); // "Meet me at <place>": its places come next
		// Picking the place "the station" replaces "home", which gives "Meet me at the station".
		Host.clickMessage(flow, "the station");
		assertTrue(Host.topPage(flow) instanceof AWPageMessageConfirmation);
		assertEquals("Meet me at the station", shownMessage());

		// The SMS goes out only after a wait on the confirmation page. Idling 3000 ms lets that
		// wait pass, while tappingCancelSendsNothing cancels within it.
		Host.idle(3000);
		// Index 0 is the first "/sendSMS" message since launch took away the start-up ones.
		AWSMSMessage sms = (AWSMSMessage) Host.sent("/sendSMS").get(0);
		assertEquals("+15550101", sms.address);
		assertEquals("Meet me at the station", sms.message);

		// The same page turns into the sent page, offering to save the message for Ann.
		Host.idle(400);
		// After another 400 ms the confirmation page shows the sent text and the save offer.
		assertEquals(View.VISIBLE, Host.topPage(flow).getRootView().findViewById(R.id.sentTextView).getVisibility());
		assertEquals(View.VISIBLE, Host.topPage(flow).getRootView().findViewById(R.id.saveContainer).getVisibility());
		Host.topPage(flow).getRootView().findViewById(R.id.saveButton).performClick();
		// The save request carries a JSON string with the contact's ID (Ann's 11) and the message
		// that was sent.
		JSONObject saved = new JSONObject((String) Host.sent("/saveShortcutForContact").get(0));
		assertEquals(11, saved.getLong("contactID"));
		assertEquals("Meet me at the station", saved.getString("message"));
		// Saving the shortcut also finishes the activity.
		assertTrue(flow.isFinishing());
	}

	@Test
	public void tappingCancelSendsNothing() {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 1);
		Host.clickItem(flow, R.id.categoriesGridView, STATEMENT);
		Host.clickItem(flow, R.id.categoriesGridView, 2); // "Positive"
		Host.clickMessage(flow, "Sounds good");
		View cancel = Host.topPage(flow).getRootView().findViewById(R.id.cancelButton);
		long now = SystemClock.uptimeMillis();
		// The cancel button is pressed with a down event and then an up event 50 ms later at (1,
		// 1), as a finger would press it, rather than by a click call.
		cancel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		cancel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// 5000 ms is well past the 3000 ms send wait used in the other tests. An empty "/sendSMS"
		// list here therefore means the cancel held, not that the check came too early.
		Host.idle(5000);

		assertTrue(Host.sent("/sendSMS").isEmpty());
		// Cancelling goes back to the message browser, and the activity stays open.
		assertTrue(Host.topPage(flow) instanceof AWPageMessageBrowser);
		assertFalse(flow.isFinishing());
	}

	@Test
	public void shortcutsListContactsOwnThenGeneralMessages() {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 1);
		Host.clickItem(flow, R.id.categoriesGridView, SHORTCUT);
		AdapterView<?> list = (AdapterView<?>) Host.topPage(flow).getRootView().findViewById(R.id.shortcuts_browser_list_view);
		// Bob's own replies come first and the general outgoing messages after them, each group in
		// the order it was stored.
		assertEquals(Arrays.asList("Bring snacks", "Call me back", "Hi there", "Running late"), texts(list));

		// Bob's own shortcut is sent; saving it again is not offered and the flow closes.
		Host.clickItem(flow, R.id.shortcuts_browser_list_view, 1);
		// On a square watch, row 1 of the list is Bob's "Call me back".
		assertEquals("Call me back", shownMessage());
		Host.idle(3000);
		assertEquals("+15550102", ((AWSMSMessage) Host.sent("/sendSMS").get(0)).address);
		Host.idle(2000);
		// Nothing is offered for saving, because the message is already one of Bob's shortcuts.
		assertEquals(View.INVISIBLE, Host.topPage(flow).getRootView().findViewById(R.id.saveContainer).getVisibility());
		assertTrue(flow.isFinishing());
		assertTrue(Host.sent("/saveShortcutForContact").isEmpty());
	}

	@Test
	@Config(qualifiers = "round")
	public void roundWatchShortcutRowsSendTheirOwnMessage() {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 1);
		Host.clickItem(flow, R.id.categoriesGridView, SHORTCUT);
		// The round list starts with a spacer row, so the second message is row 2.
		Host.clickItem(flow, R.id.shortcuts_browser_list_view, 2);
		// Round row 2 and square row 1 give the same message, so the spacer row shifts the
		// positions without changing what is sent.
		assertEquals("Call me back", shownMessage());
	}

	@Test
	@Config(qualifiers = "round")
	public void roundWatchPagesStopFittingTheirRowsOnceLeft() {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 1);
		Host.clickItem(flow, R.id.categoriesGridView, SHORTCUT);
		// While a page is shown its rows are refitted every frame.
		Host.idle(100);
		// A non-zero next scheduled time means the main looper still has work queued while the
		// shortcuts page is shown.
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		swipeBack();
		Host.clickItem(flow, R.id.categoriesGridView, STATEMENT);
		Host.clickItem(flow, R.id.categoriesGridView, 1);
		assertTrue(Host.topPage(flow) instanceof AWPageMessageBrowser);
		Host.idle(100);
		// The message browser keeps work queued in the same way.
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		swipeBack();
		// The first swipe goes from the message browser to the category picker, and the second
		// goes to the top-level options.
		swipeBack();
		Host.idle(1000);
		// After both pages are left and a second has passed, nothing is queued on the main looper
		// any more.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void closedContactPickerNoLongerFollowsFavourites() {
		// This activity is built with no intent and without launch, and the controller is kept so
		// it can be taken through destroy.
		ActivityController<AWActivitySendMessageFlow> controller = Robolectric.buildActivity(AWActivitySendMessageFlow.class).setup();
		View grid = controller.get().findViewById(R.id.favoritesGridView);
		controller.pause().stop().destroy();
		AWSettingsCommon.setFavoriteContacts(Host.app(), new ArrayList<AWContact>());
		Host.idle();
		// Favourites existed when the activity was created, so the grid was visible. Emptying them
		// after destroy leaves the grid visible rather than hiding it, as the empty picker in
		// WatchStartTest does.
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	@Test
	public void sendingWithNoPhoneConnectedReportsFailure() {
		// The data layer is reset after setUp connected the phone, so the SMS has no phone to
		// reach.
		DataLayerHost.reset();
		// A one-element array lets the anonymous callback set a flag the test can read, because
		// Java only lets inner classes capture effectively final locals.
		final boolean[] failed = { false };
		AWMessageListenerService.sendSMS(Host.app(), "+15550101", "Hi", new AWMessageListenerService.SendCallback() {
			public void onSuccess() {}
			public void onFailure() { failed[0] = true; }
		});
		Host.idle();
		// The failure callback must have run by the time the main looper is idle.
		assertTrue(failed[0]);
	}

	@Test
	public void replyFromNotificationOffersTheReplies() {
		// Ann is fetched from the stored favourites by her ID, 11.
		AWContact sender = AWSettingsCommon.getFavoriteContact(Host.app(), 11);
		// With a contactForReply extra, the flow skips the contact picker and opens on the
		// top-level options.
		launch(new Intent(Host.app(), AWActivitySendMessageFlow.class).putExtra("contactForReply", sender));
		assertTrue(Host.topPage(flow) instanceof AWPageTopLevelOptions);
		Host.clickItem(flow, R.id.categoriesGridView, SHORTCUT);
		// When replying, the shortcuts entry lists the stored replies, not the outgoing messages.
		assertEquals(Arrays.asList("Yes", "No"),
				texts((AdapterView<?>) Host.topPage(flow).getRootView().findViewById(R.id.shortcuts_browser_list_view)));
	}

	@Test
	public void dictationResultGoesToConfirmation() {
		launch();
		Host.clickItem(flow, R.id.favoritesGridView, 0);
		Host.clickItem(flow, R.id.categoriesGridView, DICTATION);
		// Choosing dictation starts an activity for a result. Its intent asks for speech
		// recognition, and that same intent is handed back to hear.
		Intent asked = shadowOf(flow).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		// Several hearings are offered as a list to pick from; one goes straight to confirmation.
		hear(asked, "see you at two", "see you at ten");
		// Two results from one hearing open a shortcuts page that lists both, in the order the
		// recognizer gave them.
		assertTrue(Host.topPage(flow) instanceof AWPageShortcuts);
		assertEquals(Arrays.asList("see you at two", "see you at ten"),
				texts((AdapterView<?>) Host.topPage(flow).getRootView().findViewById(R.id.shortcuts_browser_list_view)));
		swipeBack();
		// After swiping back to the options, dictation is chosen again, and this time a single
		// result comes back.
		Host.clickItem(flow, R.id.categoriesGridView, DICTATION);
		hear(shadowOf(flow).getNextStartedActivityForResult().intent, "see you at two");
		// A single result skips the list and lands on the confirmation page.
		assertEquals("see you at two", shownMessage());
		Host.idle(3000);
		assertEquals("see you at two", ((AWSMSMessage) Host.sent("/sendSMS").get(0)).message);
	}

	/** The speech recognizer answers the activity it was started for. */
	private void hear(Intent asked, String... results) {
		// receiveResult delivers the result against the intent the flow asked with. The idle that
		// follows lets the flow act on it before the test looks.
		shadowOf(flow).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results))));
		Host.idle();
	}

	/** A swipe back ends with the pager on the page below the top one. */
	private void swipeBack() {
		ViewPager pager = pager();
		// Passing false jumps straight to the page below without a smooth scroll. The idle then
		// runs what the page change posts.
		pager.setCurrentItem(pager.getCurrentItem() - 1, false);
		Host.idle();
	}
}
