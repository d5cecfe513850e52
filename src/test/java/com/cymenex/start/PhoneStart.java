package com.cymenex.start;

import android.app.Activity;
import android.content.Intent;

import com.cymenex.Host;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.background.CymenexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the phone app under Robolectric: the launcher opens AWActivityCymenex, Android hands on
 * the CymenexService start it makes, and what the screen shows is printed.
 * Run: mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
	@Test
	public void start() throws Exception {
		Host.newProcess();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), AWActivityCymenex.class);
		Activity activity = Robolectric.buildActivity(AWActivityCymenex.class, launcher).setup().get();
		Robolectric.buildService(CymenexService.class, Host.nextStartedService(CymenexService.class)).create().startCommand(0, 1);
		Host.idle();
		Host.printScreen(activity);
	}
}
