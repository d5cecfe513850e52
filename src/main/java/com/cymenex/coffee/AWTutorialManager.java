/*
 * Tracks guided tutorials. There is a static list of tutorials not yet completed and at most one
 * active tutorial. The static initializer builds the list; init then drops the tutorials whose
 * names are stored as completed. Starting, cancelling, resetting, skipping and completing all
 * change mActiveTutorial and broadcast local intents. A TutorialSynchronizer is told about locally
 * started tutorials and completed steps, and the *Remotely methods apply the same changes without
 * echoing them back.
 */
package com.cymenex.coffee;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;

import java.util.ArrayList;

public class AWTutorialManager
{
	public static final String BROADCAST_TUTORIAL_STARTED            = "BROADCAST_TUTORIAL_STARTED";
	public static final String BROADCAST_TUTORIAL_COMPLETED          = "BROADCAST_TUTORIAL_COMPLETED";
	public static final String TUTORIAL_REPLY                        = "TutorialSendNewMessage";
	public static final String STEP_REPLY_FROM_TUTORIAL_NOTIFICATION = "Reply From Tutorial Notification";
	
	/**
	 * Outbound hook. onTutorialStarted fires only for local starts, and onStepCompleted fires for
	 * every step passed to propagateStepCompleted while a tutorial is active.
	 */
	public interface TutorialSynchronizer
	{
		void onTutorialStarted(Context ctx, AWTutorial tutorial);
		void onStepCompleted(Context ctx, AWTutorial.Step.Descriptor stepDescriptor);
	}
	
	private static TutorialSynchronizer mSynchronizer;
	/**
	 * Holds only tutorials that are not completed. A name's absence from this list is what
	 * isTutorialCompleted treats as completed.
	 */
	private static ArrayList<AWTutorial> mTutorials = new ArrayList<AWTutorial>();
	private static AWTutorial mActiveTutorial;
	private static boolean    initialized = false;
	
	static
	{
		initTutorialsArray();
	}
	
	/**
	 * Replaces the list with a freshly built set. clearCompletedTutorials relies on this to make
	 * finished tutorials available again.
	 */
	private static void initTutorialsArray()
	{
		mTutorials = new ArrayList<AWTutorial>();

    	ArrayList<AWTutorial.Step> sendSMSSteps = new ArrayList<AWTutorial.Step>();
    	// The first step has no screen and no text; its name is
    	// STEP_REPLY_FROM_TUTORIAL_NOTIFICATION.
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.NONE, AWTutorialManager.STEP_REPLY_FROM_TUTORIAL_NOTIFICATION, null, null, null));
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.WATCH_TOP_LEVEL_OPTIONS, "Top Level Options",
    			new String[]{"You have multiple options for replying", "{img:ic_category_shortcut.png} = shortcut\n{img:ic_category_dictation.png} = dictate\n {img:ic_category_question.png} = question\n {img:ic_category_statement.png} = statement", "This time select {img:ic_category_statement.png}"},
    			null, null));
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.WATCH_CATEGORIES, "Categories",
    			new String[]{"Messages are organized into categories", "Select {img:ic_category_positive.png} to see positive replies"},
    			null, null));
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.WATCH_MESSAGE_BROWSER, "Message Browser",
    			new String[]{"Messages with {#FFFF0000:red text} can be modified", "Select \n\"Yeah, {#FFFF0000:I guess}\" then pick something appropriate"},
    			null, null));
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.WATCH_CONFIRMATION, "Message Confirmation",
    			new String[]{"Unless you cancel or swipe back a message sends after a few seconds", "Let the timer run out.\n (We won't send it)"},
    			null, null));
    	sendSMSSteps.add(new AWTutorial.Step(AWTutorial.Screen.WATCH_SENT, "Message Sent",
    			new String[]{"Once you've sent a message you can save it as a shortcut", "Shortcuts can be accessed by selecting {img:ic_category_shortcut.png}", "Shortcuts added here are specific to the contact"},
    			null, null));
    	mTutorials.add(new AWTutorial(AWTutorialManager.TUTORIAL_REPLY, sendSMSSteps));
	}
	
	public static AWTutorial getActiveTutorial()
	{
		return mActiveTutorial;
	}

	/**
	 * Only the first call has any effect; later calls neither replace the synchronizer nor
	 * re-filter the list.
	 */
	public static void init(Context c, TutorialSynchronizer synchronizer)
	{
		if (!initialized)
		{
			initialized = true;

			mSynchronizer = synchronizer;

			ArrayList<String> completedTutorials = AWSettingsCommon.getCompletedTutorials(c);
			AWTutorial tutorial;
			for (String completedTutorial : completedTutorials)
			{
				// The loop runs backwards so that remove(i) does not shift an unvisited element
				// into the current index. It also removes every tutorial that shares the completed
				// name.
				for (int i = mTutorials.size() - 1; i >= 0; i--)
				{
					tutorial = mTutorials.get(i);
					if (tutorial.getName().equals(completedTutorial))
					{
						mTutorials.remove(i);
					}
				}
			} 
		}
	}
	
	public static boolean isTutorialActive(String tutorialName)
	{
		return mActiveTutorial != null && mActiveTutorial.getName().equals(tutorialName);
	}
	
	/**
	 * Before init, this logs an error and reports true, so every tutorial counts as completed. An
	 * unknown name also returns true, because it is not found in the list.
	 */
	public static boolean isTutorialCompleted(String tutorialName)
	{
		if( !initialized)
		{
			Exception ex = new Exception("Accessing TutorialManager before it's initialised");
			AWException.log(ex);
			AWLog.e("Accessing TutorialManager before it's initialised!");
			return true;
		}
		
		for (AWTutorial tutorial : mTutorials)
		{
			if (tutorial.getName().equals(tutorialName))
			{
				return false;
			}
		}
		return true;
	}
	
	public static void cancelTutorial(Context ctx, String tutorialName)
	{
		if (mActiveTutorial != null && mActiveTutorial.getName().equals(tutorialName))
		{
			mActiveTutorial.onCancelled(ctx);
			mActiveTutorial = null;
		}
	}
	
	/**
	 * Restarts with a null completion callback, so any callback given to the first startTutorial
	 * is not carried over.
	 */
	public static void resetTutorial(Context ctx, String tutorialName)
	{
		if (mActiveTutorial != null && mActiveTutorial.getName().equals(tutorialName))
		{
			cancelTutorial(ctx, tutorialName);
			startTutorial(ctx, tutorialName, null);
		}
	}
	
	/**
	 * Goes straight to completion, so the tutorial is stored as finished and onCancelled is not
	 * called.
	 */
	public static void skipTutorial(Context ctx, String tutorialName)
	{
		if (mActiveTutorial != null && mActiveTutorial.getName().equals(tutorialName))
		{
			onTutorialCompleted(ctx, mActiveTutorial);
		}
	}
	
	public static void startTutorial(Context ctx, String tutorialName, AWTutorial.OnCompletedCallback onCompletedCallback)
	{
		startTutorialInternal(ctx, tutorialName, false, onCompletedCallback);
	}
	
	/**
	 * Does nothing if any tutorial is already active or if the name is not in the list. When
	 * remote is true, the synchronizer is not told, so a start received from elsewhere is not
	 * reported back.
	 */
	private static void startTutorialInternal(Context ctx, String tutorialName, boolean remote, AWTutorial.OnCompletedCallback onCompletedCallback)
	{
		if (mActiveTutorial == null)
		{
			for (AWTutorial tutorial : mTutorials)
			{
				if (tutorial.getName().equals(tutorialName))
				{
					mActiveTutorial = tutorial;
					mActiveTutorial.onStarted(ctx, onCompletedCallback);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(BROADCAST_TUTORIAL_STARTED));
					
					if (!remote && mSynchronizer != null)
					{
						mSynchronizer.onTutorialStarted(ctx, mActiveTutorial);
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Removing the tutorial from the list makes isTutorialCompleted return true and stops
	 * startTutorial from finding it again until clearCompletedTutorials rebuilds the list.
	 */
	public static void onTutorialCompleted(Context c, AWTutorial tutorial)
	{
		mTutorials.remove(tutorial);
		mActiveTutorial = null;
		AWSettingsCommon.storeCompletedTutorial(c, tutorial.getName());
    	Intent intent = new Intent(BROADCAST_TUTORIAL_COMPLETED);
    	intent.putExtra("tutorialName", tutorial.getName());
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}
	
	public static void propagateStepCompleted(Context ctx, AWTutorial.Step.Descriptor stepDescriptor)
	{
		if (mActiveTutorial != null)
		{
			// A mismatch is only logged; the step is still forwarded below.
			if (!stepDescriptor.tutorialName.equals(mActiveTutorial.getName()))
			{
				AWLog.e("Tutorial step completed for inactive tutorial");
			}
			
			if (mSynchronizer != null)
			{
				mSynchronizer.onStepCompleted(ctx, stepDescriptor);
			}
		}
	}
	
	public static AWTutorial.Step getTutorialStepForScreen(Context ctx, AWTutorial.Screen screen)
	{
		if (mActiveTutorial != null)
		{
			return mActiveTutorial.getTutorialStepForScreen(ctx, screen);
		}
		
		return null;
	}

	public static void onStepCompletedRemotely(Context ctx, AWTutorial.Step.Descriptor stepDescriptor)
	{
		// A remote step is applied only when it names the active tutorial; otherwise it is
		// dropped.
		if (mActiveTutorial != null
			&& stepDescriptor.tutorialName.equals(mActiveTutorial.getName()))
		{
			mActiveTutorial.onStepCompletedRemotely(ctx, stepDescriptor.stepIndex);
		}
	}

	public static void onTutorialStartedRemotely(Context ctx, String tutorialName)
	{
		startTutorialInternal(ctx, tutorialName, true, null);
	}

	/**
	 * Cancels any active tutorial, wipes the stored completions and rebuilds the list. The
	 * initialized flag stays set.
	 */
	public static void clearCompletedTutorials(Context ctx)
	{
		if (mActiveTutorial != null)
        {
        	mActiveTutorial.onCancelled(ctx);
        	mActiveTutorial = null;
        }
        AWSettingsCommon.clearCompletedTutorials(ctx);
        initTutorialsArray();
	}
}
