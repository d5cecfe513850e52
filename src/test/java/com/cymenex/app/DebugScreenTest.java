/*
 * Tests the phone's debug screen. Each of its four buttons sends one Data Layer message, in the
 * order they are clicked. Requesting logs shows a waiting text, and the watch's "/debugLogs"
 * answer, passed to the phone by hand, replaces it. Logs that arrive after the screen is destroyed
 * leave the view unchanged.
 */
package com.cymenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cymenex.Host;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivityDebug;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
	@Test
	public void eachActionSendsItsMessageAndTheWatchLogsAreShown() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
		Host.startPhoneService();
		DataLayerHost.takeMessages();
		ActivityController<AWActivityDebug> screen = Robolectric.buildActivity(AWActivityDebug.class).setup();
		AWActivityDebug debug = screen.get();
		// The reference is kept so the view can still be read after the activity is destroyed.
		TextView logs = debug.findViewById(R.id.text_debug_logs);

		// The click order matches the path order asserted below.
		for (int button : new int[] { R.id.button_launch_wear_app, R.id.button_fake_double_tap, R.id.button_reset_tutorial, R.id.button_request_logs }) {
			debug.findViewById(button).performClick();
		}
		Host.idle();
		List<String> paths = new ArrayList<>();
		for (DataLayerHost.SentMessage message : DataLayerHost.takeMessages()) paths.add(message.path);
		assertEquals(Arrays.asList("/start/MainActivity", "/debugFakeDoubleTap", "/resetTutorial", "/requestLogs"), paths);
		// The logs request leaves this placeholder until an answer comes.
		assertEquals("Waiting for logs...", logs.getText().toString());

		// the watch answers the request, each way handed on as the Data Layer would
		Host.toWatch("/requestLogs", null);
		String watchLogs = (String) Host.sent("/debugLogs").get(0);
		// The watch's reply is sent to the phone as is.
		Host.toPhone("/debugLogs", watchLogs);
		assertTrue(watchLogs.contains("WATCH LOG"));
		assertEquals(watchLogs, logs.getText().toString());

		// logs asked for by a screen since closed go nowhere
		debug.findViewById(R.id.button_request_logs).performClick();
		// The screen is destroyed while its second logs request is still waiting.
		screen.pause().stop().destroy();
		Host.toPhone("/debugLogs", "later logs");
		assertEquals("Waiting for logs...", logs.getText().toString());
	}
}
