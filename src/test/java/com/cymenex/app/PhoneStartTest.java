/*
 * Tests phone startup from the launcher activity. A "page" extra of "QuickLaunchOptions" makes it
 * open AWActivitySettings with the quick-launch layout, which shows the app-launch-method
 * fragment. The service the launcher started is then created from the queued intent. It becomes
 * the singleton instance and greets the watch with one "/start/Initialize" message and at least
 * one "/settings" message.
 */
package com.cymenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cymenex.Host;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivitySettings;
import com.cymenex.app.ui.fragments.AWFragmentSettingsAppLaunchMethod;
import com.cymenex.background.CymenexService;
import com.google.android.gms.wearable.DataLayerHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		DataLayerHost.connectNode(Host.WATCH);
	}

	@Test
	public void launcherWithPageOpensQuickLaunchAndServiceComesUp() {
		Intent launch = new Intent(Host.app(), AWActivityCymenex.class).putExtra("page", "QuickLaunchOptions");
		Robolectric.buildActivity(AWActivityCymenex.class, launch).setup();

		// The launcher's first started activity is the settings page it chose from the extra.
		Intent page = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(AWActivitySettings.SETTINGS_LAYOUT_QUICK_LAUNCH, page.getStringExtra(AWActivitySettings.KEY_SETTINGS_LAYOUT));
		AWActivitySettings settings = Robolectric.buildActivity(AWActivitySettings.class, page).setup().get();
		// The quick-launch layout puts the app-launch-method fragment in the container.
		assertTrue(settings.getSupportFragmentManager().findFragmentById(com.cymenex.android.R.id.settings_activity_container) instanceof AWFragmentSettingsAppLaunchMethod);

		// The launcher's start of the service, handed on as Android would: the Dagger graph was built by
		// the Application, and the service's Data Layer client connects and greets the watch.
		CymenexService service = Robolectric.buildService(CymenexService.class, Host.nextStartedService(CymenexService.class)).create().get();
		Host.idle();
		// getInstance returns the service that was just created.
		assertSame(service, CymenexService.getInstance());
		List<DataLayerHost.SentMessage> messages = DataLayerHost.takeMessages();
		// Exactly one greeting, while the settings may come more than once.
		assertEquals(1, Host.sent(messages, "/start/Initialize").size());
		assertTrue(Host.sent(messages, "/settings").size() > 0);
	}
}
