/*
 * Launches the send-message flow as the watch launcher would, with no favourite contacts stored,
 * and checks its first page and the services it starts. Host.newProcess() runs before the test so
 * no state from another test carries over. The activity is built and run through setup before any
 * view is read.
 */
package com.cymenex.androidwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.cymenex.Host;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchStartTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@Test
	public void launcherShowsContactPickerWithoutFavorites() {
		// setup() takes the activity through create, start and resume, so its pages are laid out
		// before findViewById queries them.
		AWActivitySendMessageFlow flow = Robolectric.buildActivity(AWActivitySendMessageFlow.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		// The first page is the favourite-contact picker, showing its "no contacts" view.
		assertEquals(View.VISIBLE, flow.findViewById(R.id.layout_no_contacts).getVisibility());
		assertEquals(View.INVISIBLE, flow.findViewById(R.id.favoritesGridView).getVisibility());
		// It started the watch's services.
		assertNotNull(Host.nextStartedService(AWMessageListenerService.class));
		assertNotNull(Host.nextStartedService(AWBackgroundViewService.class));
	}
}
