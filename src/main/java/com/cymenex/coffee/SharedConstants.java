/*
 * Holds the log tag and small Serializable payload holders with public fields. It also holds
 * ComPath, an enum that maps each operation to a fixed path string. toString gives the path, and
 * parse turns a path back into its constant.
 */
package com.cymenex.coffee;

import java.io.Serializable;

public class SharedConstants
{
	/**
	 * Used by every AWLog call and by the app-only logcat dump in AWLog.createLogString.
	 */
	public static final String LOG_TAG = "COFFEE";
	
	/**
	 * These holders implement Serializable, so they can go through SerializationUtils.toByteArray.
	 */
	public static class AddressAndMessage implements Serializable
	{
		public String canonicalizedAddress;
		public String message;
	}
	
	public static class PropertyNameAndValue implements Serializable
	{
		public String name;
		public String value;
	}
	
	public static class ExceptionTagAndMessage implements Serializable
	{
		/**
		 * Carries the exception object itself, so it must be serializable along with its cause
		 * chain.
		 */
		public Exception ex;
		public String tag;
		public String message;
	}
	
	public static class EventTagAndParams implements Serializable
	{
		public String event;
		public String paramsJSON;
	}
	
	public static enum ComPath
	{		
		LAUNCH_APP("/start/MainActivity"),
		INITIALIZE("/start/Initialize"),
		NEW_EMAILS("/newContent/emails"),
		DISPLAY_STATE("/displayState"),
		COMMON_SETTINGS("/commonSettings"),
		REFRESH_REQUEST("/refreshRequest"),
		WATCH_TYPE("/watchType"),
		WATCH_TYPE_REQUEST("/watchTypeRequest"),
		REQUEST_SETTINGS("/requestSettings"),
		WATCH_INFO("/watchInfo"),
		SETTINGS("/settings"),
		TAXONOMY("/taxonomy"),
		RECEIVED_SMS("/receivedSMS"),
		SAVE_SHORTCUT_FOR_CONTACT("/saveShortcutForContact"),
    	SEND_SMS("/sendSMS"),
    	OPEN_ON_PHONE("/openOnPhone"),
    	OPEN_COFFEE_APP_ON_PHONE("/openCoffeeAppOnPhone"),
    	TUTORIAL_STEP_COMPLETE("/tutorialStepComplete"),
    	TUTORIAL_STARTED("/tutorialStarted"),
    	DEBUG_FAKE_DOUBLE_TAP("/debugFakeDoubleTap"),
    	DEBUG_LOG("/debugLog"),
    	LOG_EXCEPTION("/logException"),
    	LOG_EXCEPTION_WITH_MESSAGE("/logExceptionWithMessage"),
    	TRACK_EVENT("/trackEvent"),
    	INCREMENT_PERSISTENT_PROPERTY("/incPersistent"),
    	SET_PERSISTENT_PROPERTY("/setPersistent"),
    	MARK_SMS_READ("/markSMSRead"),
    	RESET_TUTORIAL("/resetTutorial"),
    	PHONE_SCREEN_STATE("/phoneScreenState"),
    	CANCEL_NOTIFICATION("/cancelNotification"),
    	SHOW_LAUNCH_TAP_AREA("/showLaunchTapArea"),
    	REQUEST_DEBUG_LOGS("/requestLogs"),
    	DEBUG_LOGS("/debugLogs");

		private String value;
		
		private ComPath(String _val)
		{
			value = _val;
		}
		
		/**
		 * Returning the path means string concatenation yields the path, not the constant name: ""
		 * + SEND_SMS gives "/sendSMS".
		 */
		@Override
		public String toString()
		{
			return value;
		}
		
		/**
		 * This overloads Object.equals rather than overriding it, so it is chosen only when the
		 * argument's static type is ComPath. It compares path strings.
		 */
		public boolean equals(ComPath rhv)
		{
			return (value == null && rhv == null) || (value != null && rhv != null && value.equals(rhv.value));
		}
		
		/**
		 * Linear scan that returns the first constant whose path matches exactly. For example,
		 * parse("/sendSMS") returns SEND_SMS. An unknown or null name is logged and yields null,
		 * so callers must handle null.
		 */
		public static ComPath parse(String name)
		{
			for (ComPath entry : ComPath.values())
			{
				if (entry.value.equals(name))
				{
					return entry;
				}
			}
			
			AWLog.e("UNKNOWN ENUM " + name);
			return null;
		}
    }
}
