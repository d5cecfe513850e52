/*
 * Shows the message about to be sent under a cancel ring that counts down for three seconds, then
 * texts it to the contact's primary phone number unless the user touched cancel or swiped back
 * first. The countdown starts only once the tutorial overlay passed to onPushed is hidden. When
 * the ring finishes, onMessageSent slides the sending title out and the sent title in, then
 * animates the buttons. If the contact is a favorite and the message is not yet one of their
 * custom replies, a save ring slides in and runs its own three-second timer. Otherwise the
 * activity closes about a second after the cancel button leaves. The didCancel flag is shared by
 * the touch listener, the back-navigation hook and the timer callback.
 */
package com.cymenex.androidwear.UI.pages;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWBackgroundViewService;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import org.json.JSONObject;

public class AWPageMessageConfirmation extends AWPageController {
    AWContact messageReceiver;
    String message;
    /**
     * Looked up from the root view only when the tutorial overlay is hidden, so it is null until
     * then.
     */
    DelayedConfirmationView confirmationView;
    /**
     * Kept from onPushed so animateButtons can show the sent-screen tutorial step on the same
     * overlay.
     */
    AWTutorialOverlay mTutorialOverlay;
    /**
     * May be null, as when the shortcuts page builds this page. It is passed into the analytics
     * property objects.
     */
    Taxonomy.Node mTaxonomyNodeForAnalytics;

    /**
     * In milliseconds. It is used for both the cancel countdown and the save countdown, so both
     * rings take three seconds.
     */
    static final int SENDING_DURATION = 3000;
    /**
     * In milliseconds. Every slide animation lasts this long, and onMessageSent waits a sixth of
     * it, 50 ms, before moving the buttons.
     */
    static final int TRANSITION_DURATION = 300;

    // Set when the user cancels, so the timer finishing doesn't send the message.
    boolean didCancel = false;

    public AWPageMessageConfirmation(AWContact messageReceiver, String message, Taxonomy.UserBehaviorStats stats, Taxonomy.Node optionalTaxonomyNodeForAnalytics, boolean runAsDemo) {
        super(stats, runAsDemo);
        this.messageReceiver = messageReceiver;
        this.message = message;
        this.mTaxonomyNodeForAnalytics = optionalTaxonomyNodeForAnalytics;
    }

    /**
     * Set only by onMessageSent, so it stays false when the user cancels before the ring finishes.
     * It is reported through didUserConvert.
     */
    boolean userConverted = false;
    @Override
    public boolean didUserConvert() {
        return userConverted;
    }

    @Override
    public AWTutorial.Screen getScreenId() {
        return AWTutorial.Screen.WATCH_CONFIRMATION;
    }

    @Override
    public View createView(Activity activity, WatchType type) {
        // Counted each time the view is built, whether or not the message ends up sent.
        getStats().numMessageConfirmationViews++;
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutResID;
        if (type.equals(WatchType.Round)) layoutResID = R.layout.message_send_confirmation_round;
        else layoutResID = R.layout.message_send_confirmation_rect;

        View contents = inflater.inflate(layoutResID, null, false);
        final TextView messageLabel = (TextView)contents.findViewById(R.id.messageTextView);
        messageLabel.setText(message);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // A round watch type whose screen is wider than tall, for example 320 by 290 pixels, gets
        // its cancel and save containers lifted by the 30-pixel difference through their bottom
        // margins.
        final boolean isRectangularRoundWatch = type.equals(WatchType.Round) && metrics.widthPixels > metrics.heightPixels;
        if (isRectangularRoundWatch) {
            for (int id : new int[] { R.id.cancelContainer, R.id.saveContainer }) {
                View v = contents.findViewById(id);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = metrics.widthPixels - metrics.heightPixels;
                v.setLayoutParams(layoutParams);
                v.requestLayout();
            }
        }

        return contents;
    }

    @Override
    public void onPushed(Activity activity, WatchType type, AWTutorialOverlay overlay) {
        mTutorialOverlay = overlay;
        // Logged on every push, with the taxonomy node when one was given.
        AWMessageListenerService.trackEvent("Message Confirmation Pushed", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
        // Everything below waits until the tutorial overlay is hidden, so the send countdown does
        // not run while a tutorial step is on screen.
        overlay.setOnHiddenAction(new AWTutorialOverlay.OnHiddenAction() {
            @Override
            public void onTutorialOverlayHidden() {
                // The cancel button is itself the countdown ring. Touching it cancels, and
                // releasing it pops the page.
                confirmationView = (DelayedConfirmationView) getRootView().findViewById(R.id.cancelButton);
                confirmationView.setTotalTimeMs(SENDING_DURATION);
                confirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                    public void onTimerFinished(View v) {
                        // In a tutorial run the sent animation plays, but no SMS goes out and
                        // sentMessage stays false.
                        if (inTutorialRunThrough() && !didCancel) {
                            onMessageSent();
                        }
                        else if (!didCancel) {
                            // sentMessage is set before the send outcome is known. Success and
                            // failure show up only as separate analytics events from the callback.
                            getStats().sentMessage = true;
                            AWMessageListenerService.sendSMS(getActivity().getApplicationContext(), messageReceiver.getPrimaryPhoneNumber(), message, new AWMessageListenerService.SendCallback() {
                                public void onSuccess() {
                                    AWMessageListenerService.trackEvent("Send SMS Success", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
                                }

                                public void onFailure() {
                                    AWMessageListenerService.trackEvent("Send SMS Failure", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
                                }
                            });
                            // Logged right after the send is started, independent of which outcome
                            // callback fires later.
                            AWMessageListenerService.trackEvent("Send SMS", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
                            // The sent animation starts without waiting for the send callbacks.
                            onMessageSent();
                        }
                    }

                    public void onTimerSelected(View v) {
                        // can safely ignore this...
                    }
                });
                confirmationView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // If the user pushes the cancel button, that cancels the
                        // "finished sending" scenario.
                        int action = event.getAction();
                        // Cancel is decided on touch-down, so a ring that finishes while the
                        // finger is still down sends nothing.
                        if (action == MotionEvent.ACTION_DOWN) {
                            didCancel = true;
                            try {
                                // Passes null instead of the taxonomy node, unlike the swipe-back
                                // cancel in onNavigatedBack.
                                JSONObject analyticsObj = getStats().createJsonObject(null);
                                analyticsObj.put("Cancel Method", "Pressed Button");
                                AWMessageListenerService.trackEvent("Message Confirmation Cancel", analyticsObj, getActivity());
                            } catch (Exception e) {
                                // A failed analytics call is only logged, and the cancel still
                                // stands.
                                AWException.log(e);
                            }
                        }
                        if (action == MotionEvent.ACTION_UP) {
                            // The page leaves on finger-up, after didCancel was set by the
                            // matching touch-down.
                            popPage();
                        }
                        // Returning true consumes every touch, so the view's own touch handling
                        // does not run.
                        return true;
                    }
                });
                // Starts the three-second countdown configured above.
                confirmationView.start();
            }
        });
    }

    /**
     * Runs once the save ring has slid in. If the ring runs out, the activity closes without
     * saving. If the ring is tapped, the message is saved as a shortcut for this contact and then
     * the activity closes.
     */
    public void startSaveTimer() {
        DelayedConfirmationView saveButton = (DelayedConfirmationView)getRootView().findViewById(R.id.saveButton);
        saveButton.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
            public void onTimerFinished(View v) {
                getActivity().finish();
            }

            public void onTimerSelected(View v) {
                // Save the current message as a shortcut.
                AWMessageListenerService.trackEvent("Saved Shortcut", getStats().createJsonObject(mTaxonomyNodeForAnalytics), getActivity());
                AWBackgroundViewService.saveContactShortcut(messageReceiver.getContactID(), message);
                getActivity().finish();
            }
        });
        saveButton.setTotalTimeMs(SENDING_DURATION);
        saveButton.start();
    }

    /**
     * Slides the sending label left by one full screen width while the sent label slides in from
     * the right over the same 300 ms. On a 320-pixel-wide screen, for example, the labels move
     * from translationX 0 to -320 and from 320 to 0.
     */
    public void animateTitle(DisplayMetrics metrics) {
        View sendingTextView = getRootView().findViewById(R.id.sendingTextView);
        ObjectAnimator sendingAnimation = new ObjectAnimator();
        sendingAnimation.setDuration(TRANSITION_DURATION);
        sendingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        sendingAnimation.setPropertyName("translationX");
        sendingAnimation.setFloatValues(0, - metrics.widthPixels);
        sendingAnimation.setTarget(sendingTextView);
        sendingAnimation.start();

        View sentTextView = getRootView().findViewById(R.id.sentTextView);
        ObjectAnimator sentAnimation = new ObjectAnimator();
        sentAnimation.setDuration(TRANSITION_DURATION);
        sentAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        sentAnimation.setPropertyName("translationX");
        sentAnimation.setFloatValues(metrics.widthPixels, 0);
        sentAnimation.setTarget(sentTextView);
        sentAnimation.start();
        sentTextView.setVisibility(View.VISIBLE);
    }

    public void animateButtons(final DisplayMetrics metrics) {
        // Saving is offered only for a favorite contact whose custom replies do not already
        // contain this exact message.
        boolean addSaveButton = messageReceiver.getIsFavorite() && !messageReceiver.getCustomReplies().contains(message);

        View cancelButton = getRootView().findViewById(R.id.cancelContainer);
        ObjectAnimator cancelAnimation = new ObjectAnimator();
        cancelAnimation.setDuration(TRANSITION_DURATION);
        cancelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        cancelAnimation.setPropertyName("translationX");
        cancelAnimation.setFloatValues(0, - metrics.widthPixels);
        cancelAnimation.setTarget(cancelButton);
        // Without a save button nothing else is waiting, so the activity closes one second after
        // the 300 ms cancel slide ends.
        if (!addSaveButton) cancelAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        },
                        // at least a second between scenes.
                        1000
                );
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        cancelAnimation.start();

        if (addSaveButton) {
            View saveButton = getRootView().findViewById(R.id.saveContainer);
            ObjectAnimator saveAnimation = new ObjectAnimator();
            saveAnimation.setDuration(TRANSITION_DURATION);
            saveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            saveAnimation.setPropertyName("translationX");
            saveAnimation.setFloatValues(metrics.widthPixels, 0);
            saveAnimation.setTarget(saveButton);
            // Once the save button is in place the save countdown begins. In a tutorial run it
            // begins only after the sent-screen tutorial step has been shown and dismissed.
            saveAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (inTutorialRunThrough()) {
                        mTutorialOverlay.activate(getActivity(), AWTutorialManager.getTutorialStepForScreen(getActivity(), AWTutorial.Screen.WATCH_SENT));
                        mTutorialOverlay.setOnHiddenAction(new AWTutorialOverlay.OnHiddenAction() {
                            @Override
                            public void onTutorialOverlayHidden() {
                                startSaveTimer();
                            }
                        });
                    } else {
                        startSaveTimer();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            saveAnimation.start();

            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the user as converted and clears the pending SMS notification for this contact. It
     * then starts the title slide, and 50 ms later the button slide, so the two overlap.
     */
    public void onMessageSent() {
        userConverted = true;
        AWNotificationsFactory.cancelSMSNotification(getActivity(), messageReceiver);
        // Final so that the delayed runnable reuses the same metrics for the button slide.
        final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        animateTitle(metrics);
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        animateButtons(metrics);
                    }
                },
                TRANSITION_DURATION / 6
        );
    }

    @Override
    public void onNavigatedBack() {
        // Setting the flag here means the ring's finish callback sends nothing if it fires after
        // the page was swiped away.
        didCancel = true;
        // send some analytics up.
        try {
            JSONObject analyticsObj = getStats().createJsonObject(mTaxonomyNodeForAnalytics);
            analyticsObj.put("Cancel Method", "Swiped Back");
            AWMessageListenerService.trackEvent("Message Confirmation Cancel", analyticsObj, getActivity());
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    @Override
    public void addAnalyticsPropertiesOnBounce(JSONObject properties) throws Exception {
        // Adds this page's stats and taxonomy node to the properties after the base class has
        // added its own.
        super.addAnalyticsPropertiesOnBounce(properties);
        getStats().storeAnalyticsProperties(properties, mTaxonomyNodeForAnalytics);
    }
}
