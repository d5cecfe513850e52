/*
 * Each button looks up the WearManager through the CymenexService singleton only when it is
 * clicked. The logs button first shows a waiting text, then hands a receiver that writes the
 * watch's answer into the same TextView. onDestroy clears that receiver so the manager stops
 * calling back into this activity's views.
 */
package com.cymenex.app.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.background.CymenexService;
import com.cymenex.background.WearManager;

/**
 * Developer screen for the watch: launch the watch app, fake a double tap, reset the tutorial,
 * and fetch the watch's logs. Needs CymenexService running.
 */
public class AWActivityDebug extends Activity {

	private TextView logsTextView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		logsTextView = (TextView) findViewById(R.id.text_debug_logs);

		findViewById(R.id.button_launch_wear_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWearManager().launchWearApp();
			}
		});
		findViewById(R.id.button_fake_double_tap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWearManager().fakeDoubleTap();
			}
		});
		findViewById(R.id.button_reset_tutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWearManager().resetTutorial();
			}
		});
		findViewById(R.id.button_request_logs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logsTextView.setText("Waiting for logs...");
				getWearManager().requestDebugLogs(new WearManager.DebugLogsReceiver() {
					@Override
					public void onLogsReceived(String logs) {
						logsTextView.setText(logs);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// the receiver holds this activity's views
		if (CymenexService.getInstance() != null) {
			// Only reached when an instance exists, because getWearManager dereferences
			// getInstance without a check.
			getWearManager().clearDebugLogsReceiver();
		}
		super.onDestroy();
	}

	private WearManager getWearManager() {
		// Not cached, so each click uses whichever service instance is current at that moment.
		return CymenexService.getInstance().getWearManager();
	}
}
