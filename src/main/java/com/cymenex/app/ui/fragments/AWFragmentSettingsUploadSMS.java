/*
 * Shows one opt-in row that controls whether SMS upload is enabled, stored through AWSettings.
 * updateViews sets the checkbox from the stored value and attaches the change listener, and a tap
 * anywhere on the row toggles the checkbox, so both paths reach the same listener, which writes
 * only when the new value differs from the stored one.
 */
package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cymenex.android.R;
import com.cymenex.background.CymenexService;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsUploadSMS extends AWFragmentSettingsBase {
	
	public static AWFragmentSettingsUploadSMS create(){
		AWFragmentSettingsUploadSMS fragment = new AWFragmentSettingsUploadSMS();
		
		return fragment;
	}
	
	public AWFragmentSettingsUploadSMS(){
		super(null);
	}
	
	
	
	private View shareSmsView;

	@Override
	protected boolean isDataReady() {
		return true;
	}
	

	@Override
	protected void updateViews() {
		if(isDataReady()){
			shareSmsView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			
			final CheckBox check = (CheckBox) shareSmsView.findViewById(R.id.settings_alerts_list_item_checkbox);
			
			// The state is set before the listener is attached, so loading the stored value does
			// not itself cause a write on the first call.
			check.setChecked(AWSettings.getSMSUploadStatus(getActivity()));
			check.setOnCheckedChangeListener(onShareSmsChanged);
	
			// Toggling the checkbox rather than writing the setting directly sends row taps
			// through onShareSmsChanged.
			shareSmsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check.toggle();
				}
			});
		}else{
			shareSmsView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    setRetainInstance(true);
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
			
		View rootView = inflater.inflate(R.layout.fragment_settings_upload_sms, null);
		shareSmsView = rootView.findViewById(R.id.share_sms_cell);
		getActivity().getActionBar().setTitle("Help Us Improve!");
		return rootView;
	}
	
	/**
	 * Sends an analytics event named by tag with share_sms set to the given value; if put throws,
	 * the event is skipped and the JSONException is only logged.
	 */
	private void storeSettings(boolean shareSms, String tag) {

		try {
			JSONObject json = new JSONObject();
			json.put("share_sms", shareSms);

			Analytics.trackEvent(tag, json);

		} catch (JSONException e) {
			AWException.log(e);
		}

		if (CymenexService.getInstance() != null) {
		}

	}
	
	private CompoundButton.OnCheckedChangeListener onShareSmsChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Comparing with the stored value means a setChecked call that repeats the current
			// value produces no write and no log line.
			boolean oldSetting = AWSettings.getSMSUploadStatus(getActivity());
			
			if(isChecked != oldSetting){

				AWLog.d("Changed shareSMS setting: " + isChecked);
				
				AWSettings.setSMSUploadStatus(getActivity(), isChecked);
			}
		}
	};
	
}
