/*
 * Shows a spinner of every AppLaunchMethod value, persists whichever one the user picks and
 * describes the chosen method with an image, text and, for the two touch-screen methods, a button
 * that asks the watch to show its tap area again. Views are built in onCreateView; the base class
 * then calls updateViews, which reads the stored method, selects it in the spinner and refreshes
 * the description. Spinner selection and updateViews both funnel into updateMethodDescriptionUI,
 * so the description tracks the current choice.
 */
package com.cymenex.app.ui.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.background.CymenexService;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWSettingsCommon.AppLaunchMethod;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

public class AWFragmentSettingsAppLaunchMethod extends AWFragmentSettingsBase
{
	private Spinner launchMethodSpinner;
	private ImageView launchDescriptionImage;
	private TextView launchDescriptionText;
	private Button showTapAreaButton;

	public static AWFragmentSettingsAppLaunchMethod create()
	{
		AWFragmentSettingsAppLaunchMethod fragment = new AWFragmentSettingsAppLaunchMethod();
		return fragment;
	}

	/**
	 * Passing null to the base means no data-ready broadcast is registered, so updateViews runs
	 * only from onViewCreated.
	 */
	public AWFragmentSettingsAppLaunchMethod()
	{
		super(null);
	}

	/**
	 * The launch method is read synchronously from stored settings, so the progress bar is hidden
	 * straight away.
	 */
	@Override
	protected boolean isDataReady()
	{
		//this data is available at load 
		return true;
	}

	@Override
	protected void updateViews()
	{
		if (isDataReady())
		{
			progressBar.setVisibility(View.INVISIBLE);
			AppLaunchMethod method = AWSettingsCommon.getAppLaunchMethod(getActivity());
			int launchMethodIndex = getLaunchMethodIndex(method);

			// setSelection can make the spinner fire its selection listener, which stores the same
			// method again and sends the change event.
			launchMethodSpinner.setSelection(launchMethodIndex);

			updateMethodDescriptionUI(method);
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Appends a reliability note when the stored watch model equals either of two specific model
	 * names; the model string must not be null because equals is called on it.
	 */
	private String addDeviceWarning(String rootMessage)
	{
	   String watchModel = AWSettings.getWatchModel(getActivity());
	   if(watchModel.equals("Moto 360") || watchModel.equals("SmartWatch 3")) 
	   {
		   return rootMessage += "\n\nNOTE:\n This is unreliable on the " + watchModel;
	   }
	   return rootMessage;
	}
	
	private void updateMethodDescriptionUI(AppLaunchMethod method)
	{
		switch (method)
		{
		case FLICK:
			showTapAreaButton.setVisibility(View.GONE);
			// An AnimationDrawable does not play by itself once set, so start is called after it
			// is attached to the image view.
			AnimationDrawable flickAnimation = (AnimationDrawable) this.getResources().getDrawable(R.drawable.flick_animation);
			launchDescriptionImage.setImageDrawable(flickAnimation);
			flickAnimation.start();
			String text = "Flick your wrist to activate Coffee.\n(This may affect battery life)";
	        text = addDeviceWarning(text);
			launchDescriptionText.setText(text);
			break;

		case DOUBLE_TAP_WATCH:
			showTapAreaButton.setVisibility(View.GONE);
			launchDescriptionImage.setImageResource(R.drawable.ic_tap_side);
			String doubleTapText = "Double tap the side of the watch to activate Coffee.\n(This may affect battery life)";
			doubleTapText = addDeviceWarning(doubleTapText);
			launchDescriptionText.setText(doubleTapText);
			break;

		case TOUCH_SCREEN_RIGHT:
			// The tap-area button is visible only for the two touch-screen methods, where the user
			// needs to find the target zone.
			showTapAreaButton.setVisibility(View.VISIBLE);
			launchDescriptionImage.setImageResource(R.drawable.ic_tap_right);
			launchDescriptionText.setText("Touch and hold the top RIGHT of the screen to activate Coffee. You will feel a vibration if you touch the target area.");
			break;

		case TOUCH_SCREEN_LEFT:
			showTapAreaButton.setVisibility(View.VISIBLE);
			launchDescriptionImage.setImageResource(R.drawable.ic_tap_left);
			launchDescriptionText.setText("Touch and hold the top LEFT of the screen to activate Coffee. You will feel a vibration if you touch the target area.");
			break;
			
		case DISABLED:
			showTapAreaButton.setVisibility(View.GONE);
			launchDescriptionImage.setImageDrawable(null);
			launchDescriptionText.setText("Manually launch Coffee");
			break;

		// Any method without its own case clears the image and text and hides the button.
		default:
			showTapAreaButton.setVisibility(View.GONE);
			launchDescriptionImage.setImageDrawable(null);
			launchDescriptionText.setText("");
			break;

		}
	}

	/**
	 * Walks every spinner item and keeps the last position whose item equals the method; since the
	 * items are AppLaunchMethod.values(), the constant at values()[2] yields 2, and a method not
	 * in the list leaves the default 0.
	 */
	private int getLaunchMethodIndex(AppLaunchMethod method)
	{
		int launchMethodIndex = 0;
		for (int i = 0; i < launchMethodSpinner.getCount(); i++)
		{
			if (launchMethodSpinner.getItemAtPosition(i).equals(method))
			{
				launchMethodIndex = i;
			}
		}
		return launchMethodIndex;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		// Retaining the instance keeps it across configuration changes; onCreateView reassigns the
		// view fields to the newly inflated views each time.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_settings_app_launch_method, null);

		launchMethodSpinner = (Spinner) rootView.findViewById(R.id.spinner_app_launch_method);
		// The adapter shows each constant's toString text, and getItemAtPosition returns the
		// constant itself, which the listener cast and getLaunchMethodIndex rely on.
		launchMethodSpinner.setAdapter(new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, AppLaunchMethod.values()));
		launchMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
			{
				AppLaunchMethod method = (AppLaunchMethod) launchMethodSpinner.getItemAtPosition(pos);
				
				AWSettingsCommon.setAppLaunchMethod(getActivity(), method);
				updateMethodDescriptionUI(method);				
				
				//analytics
				Analytics.setPersistentPropertyString("Quick Launch Method", method.toString());
				// JSONObject.put declares a checked JSONException, so building the event is
				// wrapped and any failure is only logged.
				try
				{
					JSONObject jsonObject = new JSONObject();

					jsonObject.put("Quick Launch Method", method.toString());

					Analytics.trackEvent("Changed Quick Launch Method", jsonObject);
				}
				catch(Exception e)
				{
					AWException.log(e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		launchDescriptionImage = (ImageView) rootView.findViewById(R.id.imageView_launch_description);
		launchDescriptionImage.setImageBitmap(null);

		launchDescriptionText = (TextView) rootView.findViewById(R.id.textView_launch_description);
		launchDescriptionText.setText("");
		
		showTapAreaButton = (Button)rootView.findViewById(R.id.button_show_tap_area);
		showTapAreaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Any exception from reaching the service or its wear manager is logged and the
				// click has no other effect.
				try
				{
					//re-send info to watch about tap area
					CymenexService.getInstance().getWearManager().sendShowLaunchTapArea();
				}
				catch(Exception e)
				{
					AWException.log(e);
				}
			}
		});

		this.getActivity().getActionBar().setTitle("Quick Launch Options");
		
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
