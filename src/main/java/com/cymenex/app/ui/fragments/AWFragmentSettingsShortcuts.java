/*
 * Shows the Shortcuts settings page, whose two rows each open a sub-page: replies opens
 * AWFragmentSettingsSMSReplies and outbound opens AWFragmentSettingsSMSOutgoing. Each click sets
 * the action bar icon for the sub-page, then replaces the settings container in a back-stacked
 * transaction with slide animations. onResume puts the shortcuts icon back when this page is shown
 * again, and analytics events record each page opening.
 */
package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymenex.android.R;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

public class AWFragmentSettingsShortcuts extends AWFragmentSettingsBase {

	public static AWFragmentSettingsShortcuts create() {
		AWFragmentSettingsShortcuts fragment = new AWFragmentSettingsShortcuts();
		return fragment;
	}

	public AWFragmentSettingsShortcuts() {
		super(null);
	}

	@Override
	protected boolean isDataReady() {
		return true;
	}

	/**
	 * Only the progress bar depends on readiness here; INVISIBLE keeps its space in the layout,
	 * unlike GONE.
	 */
	@Override
	protected void updateViews() {
		if (isDataReady()) {
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The retain flag is set before super.onCreate so the same fragment object survives
		// activity re-creation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings_shortcuts,
				null);
		getActivity().getActionBar().setTitle("Shortcuts");
		View repliesItem = rootView.findViewById(R.id.layout_replies);
		repliesItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AWFragmentSettingsSMSReplies replyFrag = AWFragmentSettingsSMSReplies
						.create();
				// The icon is set before the transaction so the sub-page opens with its own icon;
				// onResume restores the shortcut icon after Back returns here.
				getActivity().getActionBar().setIcon(R.drawable.ic_reply_small);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left_on, R.anim.slide_left_off,
						R.anim.slide_right_on, R.anim.slide_right_off);
				// Adding to the back stack lets Back return to this page, with the two slide_right
				// animations used as the pop-enter and pop-exit pair.
				ft.addToBackStack(null);
				ft.replace(R.id.settings_activity_container, replyFrag);
				ft.commit();
				Analytics.trackEvent("Opened Replies Shortcuts Page",
						new JSONObject());
			}
		});
		View outboundItem = rootView.findViewById(R.id.layout_outbound);
		outboundItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AWFragmentSettingsSMSOutgoing outboundFrag = AWFragmentSettingsSMSOutgoing
						.create();
				getActivity().getActionBar().setIcon(R.drawable.ic_compose_small);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left_on, R.anim.slide_left_off,
						R.anim.slide_right_on, R.anim.slide_right_off);
				ft.addToBackStack(null);
				ft.replace(R.id.settings_activity_container, outboundFrag);
				ft.commit();
				Analytics.trackEvent("Opened Outbound Shortcuts Page",
						new JSONObject());
			}
		});
		// Fires each time the view is created, including when a sub-page is popped off the back
		// stack and this view is rebuilt.
		Analytics.trackEvent("Opened Shortcuts Page", new JSONObject());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setIcon(R.drawable.ic_shortcut_small);
	}
}
