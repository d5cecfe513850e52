package com.cymenex.start;

import android.app.Activity;
import android.content.Intent;

import com.cymenex.Host;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the watch app under Robolectric: the launcher opens AWActivitySendMessageFlow, Android
 * hands on the services it starts, and what the screen shows is printed.
 * Run: mvn -q test -Dtest=WatchStart
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {
	@Test
	public void start() throws Exception {
		Host.newProcess();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), AWActivitySendMessageFlow.class);
		Activity activity = Robolectric.buildActivity(AWActivitySendMessageFlow.class, launcher).setup().get();
		Robolectric.buildService(AWMessageListenerService.class, Host.nextStartedService(AWMessageListenerService.class)).create();
		Host.startWatchViewService();
		Host.printScreen(activity);
	}
}
