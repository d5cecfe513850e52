/*
 * Abstract base for settings list screens that overlays a spinner on the list and rebuilds the
 * list when data arrives. onViewCreated adds the spinner to the parent of the fragment's view,
 * styles the list dividers, and optionally registers for a local broadcast named by the
 * constructor string. It then calls createListView, and each later broadcast calls createListView
 * again. onDestroyView unregisters the receiver and removes the spinner.
 */
package com.cymenex.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cymenex.android.R;

public abstract class AWFragmentSettingsLoadingList extends ListFragment {

	ProgressBar progressBar;
	private String dataReadyNotifcationString;
	
	/**
	 * A null string means no broadcast receiver is registered, so only the initial createListView
	 * call builds the list.
	 */
	AWFragmentSettingsLoadingList(String dataReadyString) {
		dataReadyNotifcationString = dataReadyString;
	}
	
	BroadcastReceiver receivedSettingsBroadcaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			createListView();
		}
	};
	
	protected abstract boolean isDataReady();
	protected abstract void createListView();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The spinner goes into the parent container rather than the list itself, with layout
		// params that center it when that parent is a RelativeLayout.
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.addView(progressBar, params);
		
		getListView().setDivider(getResources().getDrawable(R.color.settings_divider_color));
		getListView().setDividerHeight(2);
		
		if (dataReadyNotifcationString != null){
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receivedSettingsBroadcaseReceiver,
					new IntentFilter(dataReadyNotifcationString));
		}
		
		// Called in every case, so subclasses can show ready data or the spinner at once without
		// waiting for a broadcast.
		createListView();
	}
	
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		    receivedSettingsBroadcaseReceiver);
		// The progress bar was added to the shared container, so it goes with this view.
		((ViewGroup) progressBar.getParent()).removeView(progressBar);
		
		super.onDestroyView();
	}
	
	
	
}
