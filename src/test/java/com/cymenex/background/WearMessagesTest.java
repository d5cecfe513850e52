/*
 * Delivers each kind of watch message to the phone through Host.toPhone and checks its effect. The
 * effects covered are SMS sent through SmsManager, activities started, settings answered,
 * favourites and watch details stored, and SMS notifications cancelled. Analytics, exceptions and
 * debug lines being logged are checked as well. setUp starts a fresh process with the watch
 * connected and drains the start-up messages, so each test sees only what its own messages cause.
 * The helpers at the end build notifications, mark-read payloads, id lists and joined log text for
 * the assertions.
 */
package com.cymenex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.cymenex.Host;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.app.ui.fragments.AWFragmentSettingsAppLaunchMethod;
import com.cymenex.coffee.SharedConstants.AddressAndMessage;
import com.cymenex.coffee.SharedConstants.EventTagAndParams;
import com.cymenex.coffee.SharedConstants.ExceptionTagAndMessage;
import com.cymenex.coffee.SharedConstants.PropertyNameAndValue;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.coffee.models.WatchInfo;
import com.cymenex.coffee.models.WatchType;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.wearable.DataLayerHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/** Each message the watch sends, delivered to the phone's listener as the Data Layer would. */
@RunWith(RobolectricTestRunner.class)
public class WearMessagesTest {
	private final Context ctx = Host.app();

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		DataLayerHost.takeMessages();
	}

	@Test
	public void smsComposerAndAppPage() throws Exception {
		// the phone's SMS service (Robolectric has none), which SmsManager asks for the subscription
		Class<? extends IInterface> sms = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
		// A delegating proxy is registered under "isms". The only method it defines returns a
		// plain Binder.
		ShadowServiceManager.addBinderService("isms", sms, ReflectionHelpers.createDelegatingProxy(sms, new Object() {
			public IBinder asBinder() { return new Binder(); }
		}));
		AWSMSMessage text = new AWSMSMessage();
		text.address = "+15551230001";
		text.message = "On my way";
		// A short text is sent as a single SMS to the message's address.
		Host.toPhone("/sendSMS", text);
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		assertEquals("+15551230001", smsManager.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("On my way", smsManager.getLastSentTextMessageParams().getText());
		// too long for one SMS: sent in parts
		text.message = new String(new char[25]).replace("\0", "Running late, sorry. ");
		Host.toPhone("/sendSMS", text);
		// 25 copies of a 21-character phrase give 525 characters. Joining the recorded parts must
		// give back the whole text.
		assertEquals(text.message, String.join("", smsManager.getLastSentMultipartTextMessageParams().getParts()));
		assertTrue(smsManager.getLastSentMultipartTextMessageParams().getParts().size() > 1);

		Host.toPhone("/openOnPhone", "+15551230002");
		Intent composer = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, composer.getAction());
		assertEquals("smsto", composer.getData().getScheme());
		assertEquals("+15551230002", composer.getData().getSchemeSpecificPart());

		// the app's page the watch names: the launcher opens it
		Host.toPhone("/openCoffeeAppOnPhone", "QuickLaunchOptions");
		Intent launcher = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(AWActivityCymenex.class.getName(), launcher.getComponent().getClassName());
		// Setting up the launcher with that intent makes it start the settings activity. That
		// activity's container must hold the app-launch-method fragment for "QuickLaunchOptions".
		Robolectric.buildActivity(AWActivityCymenex.class, launcher).setup();
		Intent page = shadowOf(Host.app()).getNextStartedActivity();
		AWActivitySettings settings = Robolectric.buildActivity(AWActivitySettings.class, page).setup().get();
		assertTrue(settings.getSupportFragmentManager().findFragmentById(com.cymenex.android.R.id.settings_activity_container) instanceof AWFragmentSettingsAppLaunchMethod);
	}

	@Test
	public void settingsRequestsAreAnswered() {
		AWSettings.setSMSReplies(ctx, new ArrayList<>(Arrays.asList("Yes", "Call me later")));
		Host.idle();
		DataLayerHost.takeMessages();

		// /requestSettings answers with the full settings JSON, equal to AWSettings.toJson and
		// carrying the replies just saved, plus one screen-state message. /refreshRequest below
		// answers with settings only.
		Host.toPhone("/requestSettings", null);
		List<DataLayerHost.SentMessage> answer = DataLayerHost.takeMessages();
		assertEquals(Arrays.asList(AWSettings.toJson(ctx)), Host.sent(answer, "/settings"));
		assertTrue(((String) Host.sent(answer, "/settings").get(0)).contains("Call me later"));
		assertEquals(1, Host.sent(answer, "/phoneScreenState").size());

		Host.toPhone("/refreshRequest", null);
		answer = DataLayerHost.takeMessages();
		assertEquals(Arrays.asList(AWSettings.toJson(ctx)), Host.sent(answer, "/settings"));
		assertEquals(0, Host.sent(answer, "/phoneScreenState").size());
	}

	@Test
	public void shortcutGoesToItsFavouriteAndWatchInfoIsStored() throws Exception {
		// Two favourites with ids 11 and 12. The shortcut payload names its contact by contactID,
		// so only contact 12's custom replies change.
		AWSettings.setFavoriteContacts(ctx, new ArrayList<>(Arrays.asList(new AWContact(11, "Ann", "+15551230011"), new AWContact(12, "Bob", "+15551230012"))));
		Host.idle();
		DataLayerHost.takeMessages();
		Host.toPhone("/saveShortcutForContact", new JSONObject().put("contactID", 12).put("message", "Call you back").toString());
		assertEquals(Arrays.asList("Call you back"), AWSettings.getFavoriteContact(ctx, 12).getCustomReplies());
		assertEquals(0, AWSettings.getFavoriteContact(ctx, 11).getCustomReplies().size());
		// saved, and the watch gets the new settings once
		List<Object> sent = Host.sent("/settings");
		assertEquals(1, sent.size());
		assertTrue(((String) sent.get(0)).contains("Call you back"));

		WatchInfo info = new WatchInfo();
		info.manufacturer = "lge";
		info.model = "G Watch R";
		info.appVersion = 7;
		info.formFactor = WatchType.Round;
		info.androidOSDisplayName = "5.1.1";
		Host.toPhone("/watchInfo", info);
		SharedPreferences settings = ctx.getSharedPreferences("CymenexAndroidWearSettings", Context.MODE_PRIVATE);
		// The watch's appVersion of 7 is stored under WatchAndroidVersion, and the manufacturer is
		// stored as sent. The analytics model property joins the manufacturer, first letter
		// upper-cased, with the model, giving "Lge G Watch R".
		assertEquals(7, settings.getInt("WatchAndroidVersion", 0));
		assertEquals("lge", settings.getString("WatchManufacturer", null));
		assertEquals("G Watch R", AWSettings.getWatchModel(ctx));
		assertEquals(WatchType.Round, AWSettings.getWatchFormFactor(ctx));
		SharedPreferences properties = ctx.getSharedPreferences("CymenexAnalyticsProperties", Context.MODE_PRIVATE);
		assertEquals("Lge G Watch R", properties.getString("Watch Model", null));
		assertEquals("Round", properties.getString("Watch FormFactor", null));
		// a watch that does not know its shape leaves the stored one
		info.formFactor = WatchType.Mystery;
		Host.toPhone("/watchInfo", info);
		assertEquals(WatchType.Round, AWSettings.getWatchFormFactor(ctx));
	}

	@Test
	public void markReadCancelsTheMatchingNotificationOfTheDefaultSmsApp() {
		// The default SMS package is set so that its notifications, and not com.example.chat's,
		// are the ones mark-read may cancel.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		Intent bind = new Intent(ctx, NotificationListener.class);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class, bind).create().get();
		// Binding is what lets the listener cancel. The unbind below shows that without it nothing
		// is removed.
		listener.onBind(bind);
		ShadowNotificationListenerService shadow = Shadow.extract(listener);
		shadow.addActiveNotification("com.example.sms", 1, notification("Ann", "See you at 6"));
		shadow.addActiveNotification("com.example.sms", 2, notification("Bob", "Lunch tomorrow?"));
		shadow.addActiveNotification("com.example.chat", 3, notification("Ann", "See you at 6"));

		// Only id 1 matches both the default SMS package and the text. Id 2 (other text) and id 3
		// (other app) remain.
		Host.toPhone("/markSMSRead", read("See you at 6"));
		assertEquals(Arrays.asList(2, 3), ids(listener.getActiveNotifications()));

		// unbound, the listener cancels nothing
		listener.onUnbind(bind);
		Host.toPhone("/markSMSRead", read("Lunch tomorrow?"));
		assertEquals(Arrays.asList(2, 3), ids(listener.getActiveNotifications()));
	}

	@Test
	public void analyticsExceptionsLogsAndUnknownPaths() {
		EventTagAndParams event = new EventTagAndParams();
		event.event = "Reply Sent";
		event.paramsJSON = "{\"Category\":\"Question\"}";
		// /trackEvent logs the event under CymenexAnalytics with a "Wear:" prefix and its JSON
		// params. /setPersistent stores a string, and /incPersistent adds one to a long each time,
		// so two calls give 2.
		Host.toPhone("/trackEvent", event);
		PropertyNameAndValue property = new PropertyNameAndValue();
		property.name = "Watch Tutorial";
		property.value = "Done";
		Host.toPhone("/setPersistent", property);
		Host.toPhone("/incPersistent", "Replies Sent");
		Host.toPhone("/incPersistent", "Replies Sent");
		SharedPreferences properties = ctx.getSharedPreferences("CymenexAnalyticsProperties", Context.MODE_PRIVATE);
		assertEquals("Done", properties.getString("Watch Tutorial", null));
		assertEquals(2, properties.getLong("Replies Sent", 0));
		assertTrue(logged("CymenexAnalytics").contains("Wear:Reply Sent {") && logged("CymenexAnalytics").contains("\"Category\":\"Question\""));

		Host.toPhone("/logException", new IllegalStateException("watch face gone"));
		ExceptionTagAndMessage tagged = new ExceptionTagAndMessage();
		tagged.ex = new IOException("asset missing");
		tagged.tag = "Contact Image";
		tagged.message = "id 12";
		Host.toPhone("/logExceptionWithMessage", tagged);
		// With malformed params, the event is reported under Mint as a JSONException and not
		// logged as analytics. That is why "Wear:Reply Sent" appears only once.
		event.paramsJSON = "{Category:";
		Host.toPhone("/trackEvent", event);
		Host.toPhone("/debugLog", "flow opened");
		Host.toPhone("/noSuchPath", "?");
		// Exceptions are logged under the Mint tag. A tagged one has its tag and message appended
		// as [tag=message], and unknown paths are reported there too.
		String mint = logged("Mint");
		assertTrue(mint.contains("java.lang.IllegalStateException: watch face gone"));
		assertTrue(mint.contains("java.io.IOException: asset missing [Contact Image=id 12]"));
		assertTrue(mint.contains("Unknown Message Received From Watch: /noSuchPath"));
		// an event whose properties do not parse is reported, not tracked
		assertTrue(mint.contains("org.json.JSONException"));
		// A split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences. One match gives two parts, hence 1.
		assertEquals(1, logged("CymenexAnalytics").split("Wear:Reply Sent", -1).length - 1);
		assertTrue(logged("COFFEE").contains("FROM WATCH: flow opened"));
		// None of these messages sends anything back to the watch.
		assertTrue(DataLayerHost.takeMessages().isEmpty());
	}

	private static Notification notification(String title, String text) {
		return new Notification.Builder(Host.app()).setContentTitle(title).setContentText(text)
				.setSmallIcon(android.R.drawable.sym_action_chat).build();
	}

	private static AddressAndMessage read(String message) {
		AddressAndMessage read = new AddressAndMessage();
		// Every mark-read payload uses the same address, and only the message text changes between
		// calls.
		read.canonicalizedAddress = "+15551230011";
		read.message = message;
		return read;
	}

	private static List<Integer> ids(StatusBarNotification[] notifications) {
		List<Integer> ids = new ArrayList<>();
		// Ids stay in the order the listener returns them.
		for (StatusBarNotification n : notifications) ids.add(n.getId());
		return ids;
	}

	private static String logged(String tag) {
		StringBuilder all = new StringBuilder();
		// Joins every message logged under the tag, one per line, so a single contains check
		// searches all the entries at once.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) all.append(item.msg).append('\n');
		return all.toString();
	}
}
