package com.cymenex.coffee.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class encapsulates a single tutorial:
 *
 * - Defines the steps in a tutorial
 * - Clients notify the tutorial when its steps are done
 * - It listens for those events (via broadcasts) and reports progress
 * - It propagates step completion through the tutorial manager, unless
 *   the step was completed remotely.
 */
public class AWTutorial {

    /**
     * Replaced by the list passed to the constructor, so this initial empty list is never used.
     */
    private ArrayList<Step> mTutorialSteps = new ArrayList<>();
    private boolean mStarted = false;
    /**
     * Index of the active step, and also the count of completed steps; it equals the list size
     * once every step is done.
     */
    private int mCurrentStep = 0;

    /**
     * Just a callback we use to let observers know when this tutorial completes
     */
    public interface OnCompletedCallback {
        void onCompleted(Context ctx);
    }
    /**
     * Set only by onStarted with a non-null argument, and kept across cancel and restart.
     */
    private OnCompletedCallback mOnCompletedCallback = null;

    public static final String BROADCAST_TUTORIAL_STEP_COMPLETED = "BROADCAST_TUTORIAL_STEP_COMPLETED";

    /**
     * Describes one step in the tutorial: the screen it appears on, the
     * messages it shows and the broadcast that completes it.
     */
    public static class Step extends BroadcastReceiver {
        /** Which screen does this step appear on? */
        Screen screen;
        String name;
        /** what are we displaying to the end user */
        String[] messages;
        /** what intent marks the completion of this step */
        String completedBroadcast;
        /** is there a runtime condition for showing the tutorial? */
        Condition condition;
        /** hook for the tutorial listener to be notified */
        TutorialStepListener listener;
        /** the tutorial that this step is a part of */
        AWTutorial tutorial;
        /** is the step currently on-going */
        private boolean isActive = false;

        /**
         * Optional condition to allow clients to choose to suppress showing
         * the tutorial step
         */
        public abstract class Condition {
            public abstract boolean shouldShow(Context ctx);
        }

        /**
         * The owning tutorial is not set here; the AWTutorial constructor sets it, and
         * getTutorialName or markDone before that throws NullPointerException.
         */
        public Step(Screen scr, String name, String[] messages, String completedBroadcast, Condition c) {
           this.screen = scr;
           this.messages = messages;
           this.completedBroadcast = completedBroadcast;
           this.condition = c;
           this.name = name;
        }

        public void setTutorial(AWTutorial tutorial) {
            this.tutorial = tutorial;
        }

        /** human-friendly name of the step */
        public String getName() { return this.name; }

        /** human-friendly name of the tutorial this step belongs to */
        public String getTutorialName() { return this.tutorial.getName(); }

        /** is the tutorial step currently active */
        public boolean isActive() { return isActive; }

        /** return the messages */
        public String[] getMessages() {return messages;}

        /**
         * Marks the step active and starts listening for its completion broadcast, if any.
         */
        public void activate(Context ctx) {
            isActive = true;
            // A step without a completion broadcast can only finish through markDone or a remote
            // completion.
            if (this.completedBroadcast != null) {
                // listen for the broadcast that completes this step
                LocalBroadcastManager.getInstance(ctx).registerReceiver(this, new IntentFilter(this.completedBroadcast));
            }
        }

        public void deactivate(Context ctx) {
            isActive = false;
            if (this.completedBroadcast != null) {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
            }
        }

        public void markDone(Context ctx) {
            tutorial.markStepDone(ctx, this, false);
        }

        public void setListener(TutorialStepListener listener) {
            this.listener = listener;
        }

        public void clearListener() {
            this.listener = null;
        }

        /**
         * When our tutorial broadcast type comes in, auto execute our step's "mark done"
         * behavior
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // completedBroadcast is non-null here, because the receiver is only registered when it
            // is set.
            if (this.completedBroadcast.equals(intent.getAction())) {
                this.tutorial.markStepDone(context, this, false);
            }
        }

        /**
         * Serializable so it can be sent to the device; stepIndex is zero-based within the named
         * tutorial.
         */
        public static class Descriptor implements Serializable {
            public String tutorialName;
            public Integer stepIndex;
            public Descriptor(String tutorialName, Integer stepIndex) {
                this.tutorialName = tutorialName;
                this.stepIndex = stepIndex;
            }
        }

    }

    private String mTutorialName;

    /**
     * Creates a tutorial with the given name and steps
     */
    public AWTutorial(String name, ArrayList<Step> tutorialSteps) {
        this.mTutorialSteps = tutorialSteps;
        // Back-reference used by markDone and onReceive; a step placed in two tutorials reports
        // only to the last one built.
        for (Step step : tutorialSteps) {
            step.setTutorial(this);
        }
        this.mTutorialName = name;
        this.mCurrentStep = 0;
    }

    /** get the human-friendly name of the tutorial */
    public String getName() { return this.mTutorialName; }

    public int getNumCompletedSteps() {
        return mCurrentStep;
    }

    /** the current step, or null if all steps are completed */
    public Step getActiveStep() {
        // Null once mCurrentStep reaches the list size, and also for an empty list.
        return mCurrentStep >= mTutorialSteps.size() ? null : mTutorialSteps.get(mCurrentStep);
    }

    /**
     * A tutorial has started. If there is an explicit onComplete callback, we replace the old one with that
     */
    public void onStarted(Context ctx, OnCompletedCallback onCompletedCallback) {
        // Repeat calls while started are ignored, including any new callback.
        if (this.mStarted == false) {
            if (onCompletedCallback != null) {
                this.mOnCompletedCallback = onCompletedCallback;
            }
            this.mStarted = true;
            // An empty step list throws IndexOutOfBoundsException here.
            mTutorialSteps.get(0).activate(ctx);
        }
    }

    /**
     * Allows the tutorial to be cancelled ahead of time, removing any additional side effects
     */
    public void onCancelled(Context ctx) {
        if (this.mStarted == true) {
            this.mStarted = false;
            // After the last step mCurrentStep equals the size, so there is no step left to
            // deactivate.
            if (this.mCurrentStep >= 0 && this.mCurrentStep < this.mTutorialSteps.size()) {
                mTutorialSteps.get(this.mCurrentStep).deactivate(ctx);
            }
            this.mCurrentStep = 0;
        }
    }

    /**
     * The client notifies the tutorial when each of its steps has completed
     * The boolean completedRemotely is true if the caller knows that we are
     * completing the tutorial based on an event from the watch. It tells us to
     * not send the step completed event out again.
     */
    protected void markStepDone(Context ctx, Step completedStep, boolean completedRemotely) {
        // this step must be active; inactive steps are ignored
        if (!completedStep.isActive()) {
            // Stops a duplicate completion, such as a repeated broadcast or a remote echo, from
            // advancing the tutorial twice.
            AWLog.e("Marking inactive tutorial step as done");
            return;
        }

        // A mismatch is only logged; the current position still advances by one.
        if (completedStep != mTutorialSteps.get(mCurrentStep)) {
            // if this ever gets called, we have an out-of-order tutorial step
            // in the Step information vs Tutorial class
            AWLog.e("Out of order tutorial steps");
        }

        // deactivate this step
        completedStep.deactivate(ctx);

        // remember that this step is complete and propagate completion to device
        if (!completedRemotely) {
            // mCurrentStep has not been incremented yet, so this is the zero-based index of the
            // step just finished.
            AWTutorialManager.propagateStepCompleted(ctx, new Step.Descriptor(this.getName(), mCurrentStep));
        }

        // if there is a listener, let them know
        if (completedStep.listener != null) {
            completedStep.listener.onTutorialStepCompleted(completedStep);
        }

        // and, broadcast locally that we just completed this step
        mCurrentStep++;
        // Sent after the increment, so receivers reading getNumCompletedSteps see the new count.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(BROADCAST_TUTORIAL_STEP_COMPLETED));

        // figure out what step to go next
        if (mCurrentStep > mTutorialSteps.size()-1) {
            // at the end of the tutorial, let the manager and the callback know
            AWTutorialManager.onTutorialCompleted(ctx, this);
            // mStarted stays true here, so onStarted will not restart a finished tutorial until
            // onCancelled resets it.
            if (mOnCompletedCallback != null) {
                mOnCompletedCallback.onCompleted(ctx);
            }
        } else {
            // move on to the next step
            mTutorialSteps.get(mCurrentStep).activate(ctx);
        }
    }

    /**
     * Determines if and what tutorial step should be displayed on a given screen
     *
     * @param ctx Context used to evaluate the step's condition
     * @param s The screen currently being displayed.
     * @return The step to display, or null if none required (complete or not for this screen)
     */
    public Step getTutorialStepForScreen(Context ctx, Screen s) {
        // Returns null once every step is done.
        if (this.mCurrentStep < this.mTutorialSteps.size()) {
            Step selectedStep = this.mTutorialSteps.get(this.mCurrentStep);
            // Steps on Screen.NONE are never returned for any screen.
            if (!selectedStep.screen.equals(Screen.NONE) && selectedStep.screen.equals(s)) {
                if (selectedStep.condition == null || selectedStep.condition.shouldShow(ctx)) {
                    return selectedStep;
                }
            }
        }
        return null;
    }

    /**
     * Marks a step done that was completed remotely, without propagating it again.
     *
     * @param ctx - Context
     * @param completedStepIndex - The specific step complete in this tutorial
     */
    public void onStepCompletedRemotely(Context ctx, int completedStepIndex) {
        // Validate the completed step index and mark it done
        if (completedStepIndex >= 0 && completedStepIndex < mTutorialSteps.size()) {
            // Still subject to the active check, so an index for a step that is not current is
            // logged and ignored.
            markStepDone(ctx, mTutorialSteps.get(completedStepIndex), true);
        } else {
            AWLog.e("Invalid tutorial step index");
        }
    }

    public static interface TutorialStepListener {
        /** triggered whenever a particular step in a tutorial has completed */
        public void onTutorialStepCompleted(Step completedStep);
    }

    /**
     * Enumerates the screen types, phone and watch, on which tutorial steps can appear
     */
    public enum Screen {
        NONE,
        PHONE_MAIN,
        WATCH_CONTACT_PICKER,
        WATCH_TOP_LEVEL_OPTIONS,
        WATCH_CATEGORIES,
        WATCH_MESSAGE_BROWSER,
        WATCH_CONFIRMATION,
        WATCH_SENT,
        WATCH_SHORTCUTS
    }
}
