/*
 * Checks the quick launches that open the send-message flow: a long press on an overlay window
 * added by the background view service, and wrist flicks or double taps that
 * AWAccelerometerListener reads from the linear acceleration sensor. The launch method either
 * arrives as the phone sends it, as a "/settings" message holding the settings JSON with
 * AppLaunchMethod replaced, or is stored in AWSettingsCommon before the service starts. Touches go
 * to the last view added to the window manager. Sensor samples are delivered and then handled by
 * idling the listener's own looper thread. nextFlow reads the activities started on the
 * application and checks that each carries the QUICK_LAUNCHED flag.
 */
package com.cymenex.androidwear.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cymenex.Host;
import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWAccelerometerListener;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWSettingsCommon.AppLaunchMethod;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Quick launch: the overlay's touch area and the wrist gestures open the send-message flow. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
	// Linear acceleration samples (x, y, z) and their times in ms.
	private static final float[][] FLICK = { { 0, 12, 0 }, { 0, 0, 0 }, { 0, -8, 0 }, { 0, 0, 0 }, { 0, 12, 0 }, { 0, 0, 0 } };
	/**
	 * FLICK_MS spreads the six flick samples over 100 ms. SLOW_FLICK_MS spreads the same samples
	 * over 400 ms, which quickFlickOpensFlow expects not to open the flow.
	 */
	private static final int[] FLICK_MS = { 0, 20, 40, 60, 80, 100 }, SLOW_FLICK_MS = { 0, 80, 160, 240, 320, 400 };
	/**
	 * Two equal spikes, each followed by a small negative sample, with the second spike 150 ms
	 * after the first and calm samples in between.
	 */
	private static final float[][] DOUBLE_TAP = { { 6, 3, 3 }, { -1, -1, -1 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
			{ 6, 3, 3 }, { -1, -1, -1 }, { 0, 0, 0 } };
	/**
	 * These are the times of the eight DOUBLE_TAP samples, one per row.
	 */
	private static final int[] DOUBLE_TAP_MS = { 0, 10, 20, 80, 130, 150, 160, 170 };
	/**
	 * This is the base time, in ms, for the next batch of samples.
	 */
	private long sensorMs = 1000;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// The watch's linear acceleration sensor.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
	}

	private static SensorManager sensors() {
		return (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The phone's settings with this launch method, as the phone syncs them. */
	private static void launchMethodFromPhone(AppLaunchMethod method) throws Exception {
		JSONObject settings = new JSONObject(AWSettingsCommon.toJson(Host.app()));
		// The settings hold the enum constant's name, such as "FLICK".
		settings.put("AppLaunchMethod", method.name());
		Host.toWatch("/settings", settings.toString());
	}

	private static View overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The most recently added window view is taken as the overlay.
		return views.get(views.size() - 1);
	}

	private static WindowManager.LayoutParams area() {
		return (WindowManager.LayoutParams) overlay().getLayoutParams();
	}

	private static void touch(int action, float x, long ms) {
		long now = SystemClock.uptimeMillis();
		// x is used for both coordinates, and the event's down time equals its event time. The
		// main looper then idles for ms, which is how long this state lasts before the next call.
		// For example, DOWN and 100 ms then UP is a short tap, while DOWN followed by 250 ms of
		// idling is a long press.
		overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, x, 0));
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The sensor reports these samples to the listener, whose thread handles them. */
	private void samples(float[][] xyz, int[] ms) {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		for (int i = 0; i < xyz.length; i++) {
			shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(xyz[i].clone()).setTimestamp((sensorMs + ms[i]) * 1000000L).build());
		}
		// Moving the base on 2000 ms keeps batches apart in time. The first FLICK batch spans
		// 1000–1100 ms and the next one starts at 3000 ms.
		sensorMs += 2000;
		// The listener handles events on its own looper thread, so they are only acted on once
		// that looper idles.
		idleThread("AWAccelerometerListener");
	}

	private static void idleThread(String name) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Loopers are matched by their thread's name. If no thread has that name, nothing
			// runs.
			if (looper.getThread().getName().equals(name)) shadowOf(looper).idle();
		}
	}

	/** The display turns on or off; the listener's screen watcher hears it on its thread. */
	private static void screen(int state) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
		// The display change is heard on the listener's screen-watching thread, which is idled so
		// it reacts before the test checks.
		idleThread("AWAccelerometerListener.Autosubscriber");
	}

	private static Intent nextFlow() {
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		// null means no activity has been started since the last call. Callers assert on that
		// directly.
		if (started == null) return null;
		assertEquals(AWActivitySendMessageFlow.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(AWActivitySendMessageFlow.QUICK_LAUNCHED, false));
		return started;
	}

	@Test
	public void longPressOnTouchAreaFromPhoneSettingsOpensFlow() throws Exception {
		Host.startWatchViewService();
		assertEquals(1, area().width); // no launch method yet: a 1x1 window at the top edge
		launchMethodFromPhone(AppLaunchMethod.TOUCH_SCREEN_RIGHT);
		// After TOUCH_SCREEN_RIGHT arrives, the area sits at the top right and takes the width of
		// its content.
		assertEquals(Gravity.TOP | Gravity.RIGHT, area().gravity);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, area().width);

		// A short tap and a press dragged off the area open nothing.
		touch(MotionEvent.ACTION_DOWN, 5, 100);
		// The press is held 100 ms and then released.
		touch(MotionEvent.ACTION_UP, 5, 500);
		touch(MotionEvent.ACTION_DOWN, 5, 100);
		// This press is dragged to x = 500, off the area.
		touch(MotionEvent.ACTION_MOVE, 500, 500);
		assertNull(nextFlow());

		// Held 250 ms without a release or a move, the press starts the flow.
		touch(MotionEvent.ACTION_DOWN, 5, 250);
		Intent started = nextFlow();
		// The phone is connected only now, so the "/trackEvent" messages checked below come from
		// building the flow.
		DataLayerHost.connectNode(Host.PHONE);
		Robolectric.buildActivity(AWActivitySendMessageFlow.class, started).setup();
		boolean reported = false;
		// Only the launch event is checked. Its params give "QuickLaunch" as the launch method and
		// the area that was pressed.
		for (Object event : Host.sent("/trackEvent")) {
			SharedConstants.EventTagAndParams e = (SharedConstants.EventTagAndParams) event;
			if (!e.event.equals("Send Message Flow Launched")) continue;
			JSONObject params = new JSONObject(e.paramsJSON);
			assertEquals("QuickLaunch", params.getString("Launch Method"));
			assertEquals("Touch Top Right", params.getString("QuickLaunch Method"));
			reported = true;
		}
		assertTrue(reported);
		// While the flow is on screen another press does not start it again.
		touch(MotionEvent.ACTION_DOWN, 5, 250);
		assertNull(nextFlow());
	}

	@Test
	@Config(qualifiers = "round")
	public void leftAreaTurnsOnRoundWatchShowsOnRequestAndCollapsesForGestures() throws Exception {
		Host.startWatchViewService();
		AWSettingsCommon.setAppLaunchMethod(Host.app(), AppLaunchMethod.TOUCH_SCREEN_LEFT);
		Host.idle();
		assertEquals(Gravity.TOP | Gravity.LEFT, area().gravity);
		// On a round watch the left-hand area's view is rotated 135 degrees.
		assertEquals(135f, overlay().getRotation(), 0f);

		// The phone asks to show the area: it turns blue for two seconds.
		Host.toWatch("/showLaunchTapArea", null);
		View area = overlay().findViewById(R.id.background_service_view);
		assertEquals(Color.BLUE, ((ColorDrawable) area.getBackground()).getColor());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// After 2000 ms the area goes back to transparent.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) area.getBackground()).getColor());

		launchMethodFromPhone(AppLaunchMethod.FLICK);
		// With FLICK the touch area shrinks to 1×1 and moves up by half the screen height. On a
		// screen 320 px high, y is -160.
		assertEquals(1, area().width);
		assertEquals(1, area().height);
		assertEquals(-Host.app().getResources().getDisplayMetrics().heightPixels / 2, area().y);
	}

	@Test
	public void destroyedOverlayServiceNoLongerFollowsSettings() throws Exception {
		DataLayerHost.connectNode(Host.PHONE);
		// The service is started and destroyed at once. A settings change after that must not lead
		// to a "/logException" message.
		Host.startWatchViewService().onDestroy();
		launchMethodFromPhone(AppLaunchMethod.TOUCH_SCREEN_RIGHT);
		assertTrue(Host.sent("/logException").isEmpty());
	}

	@Test
	public void quickFlickOpensFlow() throws Exception {
		Host.startWatchViewService();
		// No sensor listener is registered until a wrist-gesture launch method is chosen.
		assertFalse(shadowOf(sensors()).hasListener(AWAccelerometerListener.getInstance()));
		launchMethodFromPhone(AppLaunchMethod.FLICK);
		assertTrue(shadowOf(sensors()).hasListener(AWAccelerometerListener.getInstance()));

		samples(FLICK, SLOW_FLICK_MS); // too slow: 400 ms
		assertNull(nextFlow());
		samples(FLICK, FLICK_MS);
		assertNotNull(nextFlow());
	}

	@Test
	public void doubleTapOpensFlowUntilDisabled() throws Exception {
		// The method is stored before the service starts, so the service picks it up at start-up
		// rather than from a sync.
		AWSettingsCommon.setAppLaunchMethod(Host.app(), AppLaunchMethod.DOUBLE_TAP_WATCH);
		Host.startWatchViewService();

		// A flick does not count as a double tap.
		samples(FLICK, FLICK_MS);
		assertNull(nextFlow());
		samples(DOUBLE_TAP, DOUBLE_TAP_MS);
		assertNotNull(nextFlow());

		launchMethodFromPhone(AppLaunchMethod.DISABLED);
		// Switching to DISABLED unregisters the listener.
		assertFalse(shadowOf(sensors()).hasListener(AWAccelerometerListener.getInstance()));
	}

	@Test
	public void screenOffStopsListeningAfterFiveSecondsUntilOn() throws Exception {
		Host.startWatchViewService();
		launchMethodFromPhone(AppLaunchMethod.FLICK);
		AWAccelerometerListener listener = AWAccelerometerListener.getInstance();
		screen(Display.STATE_OFF);
		// Samples keep coming while the screen is off; listening stops five seconds later.
		for (int ms = 400; ms <= 5200; ms += 400) {
			assertTrue(shadowOf(sensors()).hasListener(listener));
			// new int[1] sends one sample at offset 0 in the current batch.
			samples(new float[][] { { 0, 0, 0 } }, new int[1]);
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			// Stopping is handled on the screen watcher's thread, so that looper is idled after
			// each step of the main looper.
			idleThread("AWAccelerometerListener.Autosubscriber");
		}
		assertFalse(shadowOf(sensors()).hasListener(listener));
		screen(Display.STATE_ON);
		// Turning the screen on registers the same listener instance again.
		assertTrue(shadowOf(sensors()).hasListener(listener));
	}
}
