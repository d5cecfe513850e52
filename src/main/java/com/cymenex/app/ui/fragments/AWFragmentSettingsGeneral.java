/*
 * Presents the general settings screen: two checkboxes bound to stored preferences, plus rows that
 * open the vibration-pattern editor and the SMS upload screen. onCreateView inflates the layout
 * and wires the row clicks, where the silence and SMS-history rows just toggle their checkboxes.
 * updateViews later loads the stored values into those checkboxes and attaches the change
 * listeners, which save each change and report it to Analytics. Sub-screens replace the shared
 * settings container through back-stack transactions, so Back returns here.
 */
package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.cymenex.android.R;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

public class AWFragmentSettingsGeneral extends AWFragmentSettingsBase {
	/**
	 * Writes the new value only when it differs from the stored one, so re-applying the saved
	 * state (for example setChecked(true) while true is stored) neither rewrites the setting nor
	 * sends an analytics event.
	 */
	private CompoundButton.OnCheckedChangeListener onShowSmsHistoryChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean oldSetting = AWSettings.getShowSMSHistory(getActivity());
			if (isChecked != oldSetting) {
				AWLog.d("Changed show sms history setting: " + isChecked);
				AWSettings.setShowSMSHistory(getActivity(), isChecked);
				// The setting is already saved before this block, so a failure building or sending
				// the analytics event is only logged and does not undo the change.
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Show SMS History", isChecked);
					Analytics.trackEvent("Toggled Show SMS History", jsonObject);
				} catch (Exception e) {
					AWException.log(e);
				}
			}
		}
	};

	/**
	 * Uses the same compare-then-save steps as the SMS history listener, for the
	 * silence-when-unlocked preference.
	 */
	private CompoundButton.OnCheckedChangeListener onSilenceChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean oldSetting = AWSettings.getSilenceWhenUnlocked(getActivity());
			if (isChecked != oldSetting) {
				AWLog.d("Changed silence setting: " + isChecked);
				AWSettings.setSilenceWhenUnlocked(getActivity(), isChecked);
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Silence When Unlocked", isChecked);
					Analytics.trackEvent("Toggled Silence When Unlocked", jsonObject);
				} catch (Exception e) {
					AWException.log(e);
				}
			}
		}
	};

	public static AWFragmentSettingsGeneral create() {
		AWFragmentSettingsGeneral fragment = new AWFragmentSettingsGeneral();
		return fragment;
	}

	public AWFragmentSettingsGeneral() {
		super(null);
	}

	/**
	 * Always true, so updateViews always hides the progress bar and fills in the checkboxes.
	 */
	@Override
	protected boolean isDataReady() {
		return true;
	}
	
	@Override
	protected void updateViews() {
		if (isDataReady()) {
			progressBar.setVisibility(View.INVISIBLE);
		
			// The checked state is set before the listener is attached, so the first binding runs
			// without a listener; on a later call the old listener is still attached, and its
			// equality check keeps the call from saving or sending an event.
			CheckBox smsHistoryCheck = (CheckBox) getView().findViewById(R.id.checkBox_sms_history);
			smsHistoryCheck.setChecked(AWSettings.getShowSMSHistory(getActivity()));
			smsHistoryCheck.setOnCheckedChangeListener(onShowSmsHistoryChanged);
			
			CheckBox silenceCheck = (CheckBox) getView().findViewById(
					R.id.checkBox_silence);
			silenceCheck.setChecked(AWSettings
					.getSilenceWhenUnlocked(getActivity()));
			silenceCheck.setOnCheckedChangeListener(onSilenceChanged);
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps this fragment object, and with it its listener fields,
		// across configuration changes such as rotation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings_general,
				null);
		getActivity().getActionBar().setTitle("General Settings");

		final CheckBox silenceCheck = (CheckBox) rootView
				.findViewById(R.id.checkBox_silence);
		final CheckBox smsHistoryCheck = (CheckBox) rootView
				.findViewById(R.id.checkBox_sms_history);

		// Set up the default vibration button
		View defaultVibrationItem = rootView
				.findViewById(R.id.layout_default_vibration_pattern);
		// Opens the vibration pattern editor seeded with the current default pattern; the save and
		// reset callbacks are assigned before the transaction commits, so they are set by the time
		// the editor is shown.
		defaultVibrationItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final AWFragmentSettingsVibrationPattern vibFrag = AWFragmentSettingsVibrationPattern
						.create(AWSettings
								.getDefaultVibrationPattern(getActivity()), true);
				// Saving stores the editor's pattern as the new default, marks the user as having
				// a custom default, and pops the back stack to return to this screen.
				OnClickListener saveListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						vibFrag.resetTapTimeout();
						AWSettings.setDefaultVibrationPattern(getActivity(),
								vibFrag.vibrationPattern);
						Analytics.setPersistentPropertyString(
								"Uses Custom Default Vibration", "true");
						Analytics.trackEvent("Set Default Vibration",
								new JSONObject());
						FragmentManager fm = getActivity()
								.getSupportFragmentManager();
						fm.popBackStack();
					}
				};

				// Resetting stores null as the default pattern and leaves the editor open,
				// confirming only with a toast.
				OnClickListener resetListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						vibFrag.resetTapTimeout();
						AWSettings.setDefaultVibrationPattern(getActivity(),
								null);
						Toast.makeText(getActivity(), "Vibration Reset",
								Toast.LENGTH_SHORT).show();
						Analytics.setPersistentPropertyString(
								"Uses Custom Default Vibration", "false");
						Analytics.trackEvent("Reset Default Vibration",
								new JSONObject());
					}
				};

				vibFrag.saveClickListener = saveListener;
				vibFrag.resetClickListener = resetListener;

				// The custom animations cover enter, exit and the two pop directions, and adding
				// to the back stack lets Back reverse the slide and restore this fragment.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left_on,
						R.anim.slide_left_off, R.anim.slide_right_on,
						R.anim.slide_right_off);
				ft.addToBackStack(null);
				ft.replace(R.id.settings_activity_container, vibFrag);
				ft.commit();
			}
		});

		/***** Silence when unlocked ******/
		View silenceWhenUnlockedItem = rootView
				.findViewById(R.id.layout_silence_when_unlocked);
		silenceWhenUnlockedItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox fires its change listener once updateViews has attached
				// it, so tapping anywhere on the row saves the setting.
				silenceCheck.toggle();
			}
		});
		
		/***** Show Text Message History ******/
		View smsHistoryItem = rootView
				.findViewById(R.id.layout_show_sms_history);
		smsHistoryItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				smsHistoryCheck.toggle();
				
			}
		});
		
		/*** Help us improve the system ***/
		View helpImproveItem = rootView
				.findViewById(R.id.layout_help_us_improve);
		// Runs the same sliding back-stack transaction, showing a new SMS upload settings
		// fragment.
		helpImproveItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left_on,
						R.anim.slide_left_off, R.anim.slide_right_on,
						R.anim.slide_right_off);
				ft.addToBackStack(null);
				
				ft.replace(R.id.settings_activity_container, AWFragmentSettingsUploadSMS.create());
				ft.commit();
			}
		});
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
