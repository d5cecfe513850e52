/*
 * Records a vibration pattern from the user's taps on a touch area, plays it back on the device
 * vibrator, and hands saving and resetting to click listeners supplied by the caller. Each press
 * adds how long it was held, and each gap between a lift and the next press adds a pause. The
 * result is the alternating off/on list that Vibrator expects, starting with a zero delay. A tap
 * within five seconds of the last lift continues the pattern; after that timeout, or after the
 * play button, the next touch starts a new one. The playing flag blocks recording and a second
 * playback until the pattern's summed length has passed.
 */
package com.cymenex.app.ui.fragments;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.coffee.AWLog;
import com.google.common.primitives.Longs;

import java.util.ArrayList;

public class AWFragmentSettingsVibrationPattern extends AWFragmentSettingsBase {

	private boolean shouldShowResetButton;

	/**
	 * Alternates pause and vibration durations in milliseconds; e.g. a press at 1000 ms held 200
	 * ms, then a press at 1500 ms held 100 ms, gives [0, 200, 300, 100].
	 */
	public ArrayList<Long>	vibrationPattern			= new ArrayList<>();
	/**
	 * Event time of the previous lift, 0 when no tap has been recorded since the last reset; a
	 * positive value makes the next press record a gap.
	 */
	private Long						lastUpEvent						= new Long(0);
	/**
	 * Starts true so the first touch clears whatever pattern the fragment was created with.
	 */
	private boolean             resetPatternOnNextTouch = true;
	private boolean             isPlayingPattern        = false;

	private RelativeLayout      editCustomVibrationLayout;
	private FrameLayout         tapCustomVibrationLayout;
	private ImageView						customVibrationTouchIndicator;
	private Button              playEditCustomVibrationButton;
	private Button              saveCustomVibrationButton;
	private Button              resetCustomVibrationButton;

	private Handler             tapTimeoutHandler;
	private Runnable            tapTimeoutRunnable;
	private TextView            tapTimeoutTextView;

	public View.OnClickListener saveClickListener;
	public View.OnClickListener resetClickListener;

	public AWFragmentSettingsVibrationPattern() {
		super(null);
	}

	/**
	 * A null pattern keeps the empty list, so recording and playback start from an empty pattern
	 * rather than null.
	 */
	public static AWFragmentSettingsVibrationPattern create(ArrayList<Long> vibrationPattern, boolean shouldShowResetButton) {
		AWFragmentSettingsVibrationPattern fragment = new AWFragmentSettingsVibrationPattern();
		if (vibrationPattern != null)
			fragment.vibrationPattern = vibrationPattern;
		fragment.shouldShowResetButton = shouldShowResetButton;
		return fragment;
	}

	@Override
	protected boolean isDataReady() {
		return true;
	}

	@Override
	protected void updateViews() {
		if (isDataReady()) {
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Repeat index -1 plays the pattern once; the flag is cleared after its total length, e.g. 600
	 * ms for [0, 200, 300, 100], so presses during vibration are not recorded.
	 */
	private void playVibrationPattern(ArrayList<Long> patternToPlay) {
		if (patternToPlay != null && !isPlayingPattern) {
			isPlayingPattern = true;
			long vibrationTotalTime = getVibrationTotalTime(patternToPlay);

			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

			long[] longArray = Longs.toArray(patternToPlay);
			v.vibrate(longArray, -1);


			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					isPlayingPattern = false;
					AWLog.e("PATTERN FINISHED PLAYING");
				}
			}, vibrationTotalTime);
		}
	}

	/**
	 * Sums pauses and vibrations alike, since both take time during playback.
	 */
	private long getVibrationTotalTime(ArrayList<Long> patternToPlay) {
		long patternLength = 0;
		for (Long element : patternToPlay) {
			patternLength = patternLength + element;
		}
		return patternLength;
	}

	/**
	 * Cancels the pending five-second timeout and hides its message, so a press that follows soon
	 * enough extends the current pattern rather than starting over.
	 */
	public void resetTapTimeout() {
		if (tapTimeoutHandler != null || tapTimeoutRunnable != null) {
			tapTimeoutHandler.removeCallbacks(tapTimeoutRunnable);
			tapTimeoutRunnable = null;
			tapTimeoutHandler = null;
			tapTimeoutTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance across configuration changes, so the recorded pattern and flags
		// survive them.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings_vibration_pattern, null);
		getActivity().getActionBar().setTitle("Vibration");

		tapTimeoutTextView = (TextView) rootView.findViewById(R.id.textView_tap_timeout);
		tapTimeoutTextView.setVisibility(View.INVISIBLE);

		//CUSTOM VIBRATION
		    /*
		     * Records the tap pattern and moves a touch indicator to the touch coordinates,
		     * to simulate a "tap" for indicating to the user that we're listening for touches
		     */

		tapCustomVibrationLayout = (FrameLayout) rootView.findViewById(R.id.layout_tap_custom_vibration);
		tapCustomVibrationLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = MotionEventCompat.getActionMasked(event);
				PointF downPT = new PointF();
				PointF startPT = new PointF();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (vibrationPattern == null)
							vibrationPattern = new ArrayList<>();
						resetTapTimeout();

						if (!isPlayingPattern) {
							// Clearing lastUpEvent here sends this press to the branch below,
							// which writes the leading zero delay.
							if (resetPatternOnNextTouch) {
								tapTimeoutTextView.setVisibility(View.INVISIBLE);
								vibrationPattern.clear();
								lastUpEvent = new Long(0);
								resetPatternOnNextTouch = false;
							}

							if (lastUpEvent > 0) {
								// Gap from the last lift to this press becomes the pause before
								// the next vibration.
								long eventDuration = event.getEventTime() - lastUpEvent;
								vibrationPattern.add(new Long(eventDuration));
								lastUpEvent = new Long(event.getEventTime());
							} else {
								vibrationPattern.add(0, new Long(0));
							}
							downPT.x = event.getX();
							downPT.y = event.getY();
							startPT = new PointF(customVibrationTouchIndicator.getX(), customVibrationTouchIndicator.getY());
							customVibrationTouchIndicator.setVisibility(View.VISIBLE);
						}

						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_MOVE:
						PointF mv = new PointF(event.getX() - downPT.x, event.getY() - downPT.y);
						// Half the indicator's size is subtracted so it is centred on the computed
						// point.
						customVibrationTouchIndicator.setX((int) (startPT.x + mv.x - customVibrationTouchIndicator.getWidth()/2));
						customVibrationTouchIndicator.setY((int) (startPT.y + mv.y - customVibrationTouchIndicator.getHeight()/2));
						startPT = new PointF(customVibrationTouchIndicator.getX(), customVibrationTouchIndicator.getY());
						break;
					case MotionEvent.ACTION_OUTSIDE:
						break;
					case MotionEvent.ACTION_UP:
						// A press that began during playback was not recorded, so its lift is not
						// either.
						if (!isPlayingPattern && !resetPatternOnNextTouch) {
							// Time this press was held becomes a vibration entry.
							long eventDuration = event.getEventTime() - event.getDownTime();
							vibrationPattern.add(new Long(eventDuration));
							lastUpEvent = new Long(event.getEventTime());
							customVibrationTouchIndicator.setVisibility(View.INVISIBLE);
							// If no press comes within five seconds, the pattern is closed: the
							// message is shown and the next touch begins a new recording.
							tapTimeoutRunnable = new Runnable() {
								@Override
								public void run() {
									resetPatternOnNextTouch = true;
									tapTimeoutTextView.setVisibility(View.VISIBLE);
								}
							};
							tapTimeoutHandler = new Handler();
							tapTimeoutHandler.postDelayed(tapTimeoutRunnable, 5 * 1000); // 5 sec
						}
						break;
					default:
						// Returning true for handled actions, ACTION_DOWN above all, keeps later
						// move and up events coming to this listener.
						return false;
				}
				return true;
			}
		});


		//Play the Tap animation
		customVibrationTouchIndicator = (ImageView) rootView.findViewById(R.id.imageView_vibration_touch_indicator);
		customVibrationTouchIndicator.setBackgroundResource(R.drawable.tap_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable) customVibrationTouchIndicator.getBackground();
		frameAnimation.start();


		//On click, play the vibration pattern again
		playEditCustomVibrationButton = (Button) rootView.findViewById(R.id.button_play_edit_custom_vibration);
		playEditCustomVibrationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTapTimeout();
				// Marks the pattern finished so the next tap records a new one instead of
				// appending to what was played.
				resetPatternOnNextTouch = true;
				playVibrationPattern(vibrationPattern);
			}
		});

		editCustomVibrationLayout = (RelativeLayout) rootView.findViewById(R.id.layout_edit_custom_vibration);

		saveCustomVibrationButton = (Button) rootView.findViewById(R.id.button_save_custom_vibration);
		// Attaches whatever listener was assigned before this point; assigning saveClickListener
		// later does not reach the button.
		saveCustomVibrationButton.setOnClickListener(saveClickListener);

		resetCustomVibrationButton = (Button) rootView.findViewById(R.id.button_reset_custom_vibration);

		// The reset button is hidden and gets no listener unless the creator asked for it.
		if (shouldShowResetButton) {
			resetCustomVibrationButton.setVisibility(View.VISIBLE);
			resetCustomVibrationButton.setOnClickListener(resetClickListener);
		} else {
			resetCustomVibrationButton.setVisibility(View.GONE);
		}

		return rootView;
	}

}
