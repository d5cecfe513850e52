/*
 * Base for settings fragments: once the view exists it overlays an indeterminate progress bar on
 * the containing view group, optionally listens for a local broadcast signalling that data is
 * ready, and calls updateViews so subclasses can show either data or the spinner based on
 * isDataReady. onDestroyView undoes the registration and removes the bar.
 */
package com.cymenex.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public abstract class AWFragmentSettingsBase extends Fragment
{
	ProgressBar progressBar;
	private String dataReadyNotifcationString;

	/**
	 * A null notification string means no receiver is registered and views are refreshed only from
	 * onViewCreated.
	 */
	AWFragmentSettingsBase(String notificationString)
	{
		dataReadyNotifcationString = notificationString;
	}

	//terminology - views = widgets | controls on screen
	protected abstract void updateViews();

	// marks if all data for the settings screen is loaded
	protected abstract boolean isDataReady();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The bar is added to the view's parent rather than the view itself so it can sit centered
		// over the fragment's content; this relies on the fragment view already being attached to
		// its container.
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.addView(progressBar, params);

		if (dataReadyNotifcationString != null)
		{
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receivedSettingsBroadcaseReceiver, new IntentFilter(dataReadyNotifcationString));
		}
		
		updateViews();
	}

	/**
	 * Each matching broadcast re-runs updateViews in full.
	 */
	BroadcastReceiver receivedSettingsBroadcaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// for now just refresh ALL data
			updateViews();
		}
	};

	@Override
	public void onDestroyView()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receivedSettingsBroadcaseReceiver);
		// The progress bar was added to the shared container, so it goes with this view.
		((ViewGroup) progressBar.getParent()).removeView(progressBar);
		super.onDestroyView();
	}

}
