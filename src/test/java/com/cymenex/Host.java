package com.cymenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.androidwear.Services.AWAccelerometerListener;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.AWSendMessageFlowAdapter;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.background.AndroidWearListenerService;
import com.cymenex.background.CymenexService;
import com.cymenex.coffee.SerializationUtils;
import com.google.android.gms.wearable.DataLayerHost;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Android and the Data Layer do around the program in the tests: each test is a new process
 * (the statics the program keeps are cleared), AsyncTasks run at once, started services get their
 * intents and messages reach the other side's listener.
 */
public final class Host {
	public static final String PHONE = "phone", WATCH = "watch";

	/** Clears what a process restart would, and connects no node. */
	public static void newProcess() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataLayerHost.reset();
		set("com.cymenex.coffee.models.AWSettingsCommon", "favoriteContacts", null);
		set("com.cymenex.coffee.AWTutorialManager", "initialized", false);
		set("com.cymenex.coffee.AWTutorialManager", "mActiveTutorial", null);
		set("com.cymenex.coffee.AWTutorialManager", "mSynchronizer", null);
		Method init = Class.forName("com.cymenex.coffee.AWTutorialManager").getDeclaredMethod("initTutorialsArray");
		init.setAccessible(true);
		init.invoke(null);
		set("com.cymenex.coffee.AWException", "exceptionHandler", null);
		set("com.cymenex.coffee.AWException", "queuedExceptions", new ArrayList<Exception>());
		set("com.cymenex.coffee.AssetRepository", "mLoadedBitmaps", new java.util.HashMap<>());
		set("android.support.v4.content.LocalBroadcastManager", "mInstance", null); // receivers of the last process
		set("com.cymenex.background.CymenexService", "instance", null);
		set("com.cymenex.background.CymenexService", "isPhoneUnlocked", false);
		set("com.cymenex.background.WearManager", "instance", null);
		set("com.cymenex.background.NotificationListener", "instance", null);
		set("com.cymenex.androidwear.Services.AWMessageListenerService", "instance", null);
		set("com.cymenex.androidwear.Services.AWMessageListenerService", "sentWatchInfo", false);
		set("com.cymenex.androidwear.Services.AWMessageListenerService", "isPhoneUnlocked", false);
		set("com.cymenex.androidwear.Services.AWBackgroundViewService", "instance", null);
		set("com.cymenex.androidwear.UI.AWActivitySendMessageFlow", "showing", false);
	}

	private static void set(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next intent the program started for a service of that class, as Android would hand it on. */
	public static Intent nextStartedService(Class<? extends Service> service) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		}
		return null;
	}

	/** Android creates CymenexService, as the launcher's start of it would. */
	public static CymenexService startPhoneService() {
		ServiceController<CymenexService> controller = Robolectric.buildService(CymenexService.class).create();
		idle();
		return controller.get();
	}

	/** A message from the watch: the phone's listener gets it and hands it to the running CymenexService. */
	public static void toPhone(String path, Serializable payload) {
		Robolectric.buildService(AndroidWearListenerService.class).create().get()
				.onMessageReceived(DataLayerHost.messageEvent(path, SerializationUtils.toByteArray(payload)));
		CymenexService.getInstance().onStartCommand(nextStartedService(CymenexService.class), 0, 1);
		idle();
	}

	/** A message from the phone, delivered to the watch's listener. */
	public static void toWatch(String path, Serializable payload) {
		Robolectric.buildService(AWMessageListenerService.class).create().get()
				.onMessageReceived(DataLayerHost.messageEvent(path, SerializationUtils.toByteArray(payload)));
		idle();
	}

	/** Android creates the watch's background view service (and the accelerometer listener it binds to). */
	public static AWBackgroundViewService startWatchViewService() {
		Intent bind = new Intent(app(), AWAccelerometerListener.class);
		AWAccelerometerListener listener = Robolectric.buildService(AWAccelerometerListener.class, bind).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), listener.onBind(bind));
		AWBackgroundViewService service = Robolectric.buildService(AWBackgroundViewService.class).create().get();
		idle();
		return service;
	}

	/** The user taps a row of the phone's launcher, and the settings page it starts opens. */
	public static AWActivitySettings openSettings(int launcherRow) {
		Robolectric.buildActivity(AWActivityCymenex.class).setup().get().findViewById(launcherRow).performClick();
		return Robolectric.buildActivity(AWActivitySettings.class, shadowOf(app()).getNextStartedActivity()).setup().get();
	}

	/** The last SETTINGS the phone sent, taking every sent message off the queue. */
	public static JSONObject lastSettings() throws Exception {
		List<Object> settings = sent("/settings");
		assertTrue(settings.size() > 0);
		return new JSONObject((String) settings.get(settings.size() - 1));
	}

	/** Types into the open add/edit dialog and clicks OK; gives the text the dialog showed. */
	public static String typeAndOk(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		String shown = input.getText().toString();
		input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shown;
	}

	/** A long press on the row, a move over the other row, and the finger lifted. */
	public static void dragRow(ListView list, int from, int to) {
		float x = list.getWidth() / 2f, fromY = list.getChildAt(from).getTop() + 5, toY = list.getChildAt(to).getTop() + 5;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_UP, x, toY, 0));
		idle();
	}

	/** A finger down on the view and up again, at those uptimes. */
	public static void tap(View view, long down, long up) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The main looper runs what falls due within that time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The send-message flow's top page. */
	public static AWPageController topPage(Activity flow) {
		View pager = flow.findViewById(com.cymenex.androidwear.R.id.cymenex_rect);
		if (pager == null) pager = flow.findViewById(com.cymenex.androidwear.R.id.cymenex_round);
		return ((AWSendMessageFlowAdapter) ((ViewPager) pager).getAdapter()).getTopPage();
	}

	/** Taps the item at that position of the top page's list or grid. */
	public static void clickItem(Activity flow, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) topPage(flow).getRootView().findViewById(listId);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
	}

	/** Taps the message browser's item that shows that text; the browser moves on a second later. */
	public static void clickMessage(Activity flow, String text) {
		ViewGroup items = (ViewGroup) topPage(flow).getRootView().findViewById(com.cymenex.androidwear.R.id.scrollview_content_container);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) {
				items.getChildAt(i).performClick();
				idle(1000);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Prints the title and every text the activity's screen shows, as a user reads it. */
	public static void printScreen(Activity activity) {
		System.out.println("== " + activity.getTitle() + " ==");
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}

	/** The payloads sent so far on that path (to any node), taking every sent message off the queue. */
	public static List<Object> sent(List<DataLayerHost.SentMessage> messages, String path) {
		List<Object> payloads = new ArrayList<>();
		for (DataLayerHost.SentMessage message : messages) {
			if (message.path.equals(path)) payloads.add(message.data == null ? null : SerializationUtils.fromByteArray(message.data));
		}
		return payloads;
	}

	public static List<Object> sent(String path) {
		return sent(DataLayerHost.takeMessages(), path);
	}
}
