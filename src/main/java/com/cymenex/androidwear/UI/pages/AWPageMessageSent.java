/*
 * Shows the screen after a message is sent, with a five-second "Closing in" countdown that starts
 * once the tutorial overlay is hidden. The send callbacks, the countdown reaching zero and the
 * close and save buttons all end in conditionallyClose, which reads the shared flags on the UI
 * thread. The activity finishes in a tutorial run, after the close button, or once the send has
 * reported back and the countdown has ended. If the countdown ends first, the label switches to a
 * still-sending notice until the send reports. A favorite contact gets a save button when the
 * message is not already among their custom replies.
 */
package com.cymenex.androidwear.UI.pages;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

public class AWPageMessageSent extends AWPageController {
    AWContact messageReceiver;
    String message;
    TextView timeRemainingView;
    /**
     * In seconds. secsRemaining starts from this value, and the countdown ticks once per second.
     */
    private final int COUNTDOWN_DURATION = 5;

    // set when the user presses the close button.
    boolean didCancel = false;
    /**
     * Set by either send callback, so a failed send still lets the page close.
     */
    boolean sendComplete = false;


    boolean timerFinished = false;

    /**
     * Read once in the constructor. When true, any call to conditionallyClose finishes the
     * activity.
     */
    boolean tutorialRun = false;
    private int secsRemaining = COUNTDOWN_DURATION;
    /**
     * Created on the first overlay-hidden callback and null until then, which is what prevents a
     * second countdown.
     */
    private Handler countDown = null;
    private Taxonomy.Node mTaxonomyNodeForAnalytics;

    public AWPageMessageSent(AWContact messageReceiver, String message, Taxonomy.UserBehaviorStats stats, Taxonomy.Node optionalTaxonomyNodeForAnalytics, boolean runAsDemo) {
        super(stats, runAsDemo);
        this.messageReceiver = messageReceiver;
        this.message = message;
        tutorialRun = inTutorialRunThrough();
        this.mTaxonomyNodeForAnalytics = optionalTaxonomyNodeForAnalytics;
    }

    public void onSendComplete() {
        sendComplete = true;
        conditionallyClose();
    }

    public void onSendFailure() {
        // A failed send shows a toast and is then treated as complete, so closing follows the same
        // rules as a success.
        Toast.makeText(getActivity(), "Unable to send message :(\nCheck your connection", Toast.LENGTH_LONG).show();
        sendComplete = true;
        conditionallyClose();
    }

    private void conditionallyClose() {
        final Activity act = getActivity();
        // Posted to the UI thread so the finish and the label change happen there, whichever
        // thread called in.
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (tutorialRun || didCancel || (sendComplete && timerFinished)) {
                    act.finish();
                }
                else if (timerFinished && !sendComplete) {
                    timeRemainingView.setText("Still sending...");
                }
            }
        });
    }

    @Override
    public AWTutorial.Screen getScreenId() {
        return AWTutorial.Screen.WATCH_SENT;
    }

    @Override
    public View createView(Activity activity, WatchType type) {
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutResID;
        if (type.equals(WatchType.Round)) layoutResID = R.layout.message_sent_round;
        else layoutResID = R.layout.message_sent_rect;
        View contents = inflater.inflate(layoutResID, null, false);

        timeRemainingView = (TextView)contents.findViewById(R.id.closingTimeTextView);
        timeRemainingView.setText("Closing in " + secsRemaining);

        boolean addSaveButton = messageReceiver.getIsFavorite() && !messageReceiver.getCustomReplies().contains(message);
        if (addSaveButton) {
            ImageButton saveButton = (ImageButton) contents.findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving is not a close request. With didCancel false, conditionallyClose
                    // finishes only in a tutorial run or once the send and the countdown are both
                    // done.
                    didCancel = false;
                    // remember the user's reply preference.
                    AWMessageListenerService.trackEvent("Saved Shortcut", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
                    AWBackgroundViewService.saveContactShortcut(messageReceiver.getContactID(), message);
                    conditionallyClose();
                }
            });
        } else {
            RelativeLayout saveLayout = (RelativeLayout) contents.findViewById(R.id.saveLayout);
            saveLayout.setVisibility(View.GONE);
        }

        return contents;
    }

    @Override
    public void onPushed(Activity activity, WatchType type, AWTutorialOverlay overlay) {
        // once the tutorial overlay is hidden, start the countdown timer.
        overlay.setOnHiddenAction(new AWTutorialOverlay.OnHiddenAction() {
            @Override
            public void onTutorialOverlayHidden() {
                // The null check keeps a repeated overlay-hidden callback from starting a second
                // countdown or rewiring the close button.
                if (countDown == null) {
                    countDown = new Handler();
                    countDown.postDelayed(new Runnable() {
                        public void run() {
                            // After one second the label reads Closing in 4. After the fifth tick
                            // it reads Closing in 0, timerFinished is set and the page may close.
                            secsRemaining--;
                            timeRemainingView.setText("Closing in " + secsRemaining);
                            if (secsRemaining == 0) {
                                timerFinished = true;
                                conditionallyClose();
                            } else {
                                // Each tick reposts itself until the count reaches zero, so five
                                // ticks run in all.
                                countDown.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);

                    // hook up a quick exit button
                    ImageButton closeButton = (ImageButton) getRootView().findViewById(R.id.closeButton);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didCancel = true;
                            conditionallyClose();
                        }
                    });
                }
            }
        });

        // Logged on every push, independent of the countdown.
        AWMessageListenerService.trackEvent("Message Sent Page Pushed", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
    }
}
