/*
 * Stores the app's shared settings in one private SharedPreferences file and notifies local
 * listeners when they change. Lists and contacts are kept as JSON text made by Gson, while flags
 * and counters use the native preference types. Most setters write through the protected SP
 * helpers and then call onCommonSettingsChanged, which sends a local broadcast. Favorite contacts
 * are also cached in a static list that is loaded on first access and replaced whenever they are
 * set. toJson and setFromJson copy the synced subset of settings to and from one JSON string.
 */
package com.cymenex.coffee.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AWSettingsCommon {
	/**
	 * Each constant carries display text for toString, but storage and parsing use the constant's
	 * name(), not that text.
	 */
	public enum AppLaunchMethod {
		DISABLED("Disabled"),
		FLICK("Flick Wrist"),
		DOUBLE_TAP_WATCH("Double Tap Watch"),
		TOUCH_SCREEN_RIGHT("Touch Top Right"),
		TOUCH_SCREEN_LEFT("Touch Top Left");

		private String value;
		AppLaunchMethod(String _val) {
			value = _val;
		}
		@Override
		public String toString() {
			return value;
		}
		/**
		 * valueOf matches the constant name, so "FLICK" gives FLICK, while the display text "Flick
		 * Wrist", an unknown name or null throws inside the try, is logged, and gives DISABLED.
		 */
		public static AppLaunchMethod toAppLaunchMethod(String name) {
			AppLaunchMethod ret = DISABLED;
			try {
				ret = AppLaunchMethod.valueOf(name);
			}
			catch(Exception e) {
				AWException.log(e);
			}
			return ret;
		}
		/**
		 * Compares the display text rather than identity; this overloads equals for this type and
		 * does not override Object.equals.
		 */
		public boolean equals(AppLaunchMethod rhv) {
			return (value == null && rhv == null) || (value != null && value.equals(rhv.value));
		}
	}

	public static final String CONTACT_IMAGE_NAME_KEY = "ContactImageName";
	public static final String CONTACT_IMAGE_PATH = "/image/contact";
	public static final String SETTINGS_COMMON_CHANGED_BROADCAST = "com.cymenex.intent.AWSettingsCommonChanged";

	private static final String CYMENEX_SETTINGS_SP_KEY = "CymenexAndroidWearSettings";
    private static final String SILENCE_WHEN_UNLOCKED_KEY = "SilenceWhenUnlocked";
	private static final String WATCH_FORM_FACTOR_KEY = "WatchFormFactor";
	private static final String APP_LAUNCH_METHOD_KEY = "AppLaunchMethod";
	private static final String SMS_REPLIES_SETTINGS_KEY = "SMSRepliesSettings";
	private static final String SMS_OUTGOING_SETTINGS_KEY = "SMSOutgoingSettings";
	private static final String SMS_REPLIES_DRIVING_SETTINGS_KEY = "SMSRepliesDrivingSettings";
	private static final String SMS_UPLOAD_SETTINGS_KEY = "SMSUploadSettings";
	private static final String FAVORITE_CONTACTS_SETTINGS_KEY = "FavoriteContactsSettings";
	private static final String FAVORITE_CONTACTS_AUTOSET_KEY = "FavoriteContactsAutoset";
	private static final String SHOW_SMS_HISTORY_KEY = "ShowSMSHistory";
	private static final String DEFAULT_VIBRATION_PATTERN_KEY = "DefaultVibrationPattern";
	private static final String COMPLETED_TUTORIALS_KEY = "CompletedTutorials";
	private static final String NUM_WEAR_APP_LAUNCHES_KEY = "NumWearAppLaunches";
	private static final String NUM_TUTORIAL_DISMISSALS_KEY = "NumTutorialDismissals";
	private static final String NUM_GET_STARTED_NOTIFICATIONS_KEY = "NumGetStartedNotificationKeys";
	private static final String HAS_POSTED_QUICK_LAUNCH_NOTIFICATION_KEY = "HasPostedQuickLaunchNotification";
	/**
	 * Static cache shared by all the favorite-contact methods; null means it has not been read
	 * from preferences yet in this process.
	 */
	private static ArrayList<AWContact> favoriteContacts = null;

    /**
     * Returns -1 when the package lookup fails, so callers can tell a missing value from a real
     * version code.
     */
    public static int getAndroidAppVersionCode(Context ctx) {
    	int ret = -1;
    	try {
	    	PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    	ret = pInfo.versionCode;
    	} catch(Exception e) {
    		AWException.log(e);
    	}
    	return ret;
    }

	/**
	 * Returns an empty list both when nothing is stored and when parsing the stored JSON fails, so
	 * callers never get null from a missing key.
	 */
	private static ArrayList<AWContact> getFavoriteContactsFromSP(Context ctx) {
		try {
            String contactsJSON = getStringInSP(FAVORITE_CONTACTS_SETTINGS_KEY, null, ctx);
            if(contactsJSON != null) {
                Type listType = new TypeToken<ArrayList<AWContact>>(){}.getType();
                return new Gson().fromJson(contactsJSON, listType);
            }
        } catch (Exception e) {
	        AWException.log(e);
        }
        return new ArrayList<AWContact>();
	}
	/**
	 * Persists the list as JSON and broadcasts; it leaves the static cache alone, so
	 * setFavoriteContacts must be the entry point to keep both in step.
	 */
	private static void setFavoriteContactsInSP(Context ctx, ArrayList<AWContact> contacts) {
		try {
			String contactsJSON = new Gson().toJson(contacts);
			setStringInSP(FAVORITE_CONTACTS_SETTINGS_KEY, contactsJSON, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}
	public static void addNewShortcutForContact(Context ctx, long contactID, String newShortcut) {
		// Make sure the contact list is loaded first
		getFavoriteContacts(ctx);

		// Edits the contact object held by the cache, so the new shortcut is visible to other
		// readers even before updateFavoriteContact persists it.
		AWContact theContact = getFavoriteContact(ctx, contactID);
		if(theContact != null) {

			ArrayList<String> contactReplies = theContact.getCustomReplies();
			if(contactReplies == null) {
				contactReplies = new ArrayList<String>();
			}
			// No duplicate check: adding the same shortcut twice stores it twice.
			contactReplies.add(newShortcut);
			theContact.setCustomReply(contactReplies);
			updateFavoriteContact(ctx, theContact);
		} else {
			AWLog.d("Contact not found in favorites");
		}
	}
	/**
	 * Returns the cached list itself, not a copy; changes a caller makes to it are seen by every
	 * later caller but are only saved by setFavoriteContacts.
	 */
	public static ArrayList<AWContact> getFavoriteContacts(Context ctx) {
		if(favoriteContacts == null) {
			favoriteContacts = getFavoriteContactsFromSP(ctx);
		}
		return favoriteContacts;
	}
	public static void setFavoriteContacts(Context ctx, ArrayList<AWContact> contacts) {
		favoriteContacts = contacts;
		setFavoriteContactsInSP(ctx, contacts);
	}
	/**
	 * Linear scan by contact ID; the first match wins and null means the ID is not a favorite.
	 */
	public static AWContact getFavoriteContact(Context ctx, long contactID) {
		AWContact theContact = null;
		ArrayList<AWContact> favorites = getFavoriteContacts(ctx);
		for(AWContact contact : favorites) {
			if(contact.getContactID() == contactID) {
				theContact = contact;
				break;
			}
		}
		return theContact;
	}
	/**
	 * Replaces the stored contact at its old position, so order is kept. Example: favorites [A(1),
	 * B(2), C(3)] and an update for ID 2 give index 1, then [A, C] after the remove, then [A, B',
	 * C] after the insert, which is then saved and broadcast.
	 */
	public static void updateFavoriteContact(Context ctx, AWContact updatedContact) {
		AWContact oldContact = getFavoriteContact(ctx, updatedContact.getContactID());
		ArrayList<AWContact> favorites = getFavoriteContacts(ctx);
		int index = favorites.indexOf(oldContact);
		favorites.remove(oldContact);
		favorites.add(index, updatedContact);
		setFavoriteContacts(ctx, favorites);
	}
    public static boolean getFavoriteContactsAutoset(Context ctx) {
        return getBooleanInSP(FAVORITE_CONTACTS_AUTOSET_KEY, false, ctx);
    }
	/**
	 * Can only set the flag to true; no method here clears it. It also sends no broadcast.
	 */
	public static void setFavoriteContactsAutoset(Context ctx) {
		setBooleanInSP(FAVORITE_CONTACTS_AUTOSET_KEY, true, ctx);
	}

	public static boolean getShowSMSHistory(Context ctx) {
		return getBooleanInSP(SHOW_SMS_HISTORY_KEY, true, ctx);

	}
	public static void setShowSMSHistory(Context ctx, boolean showSMSHistory) {
		setBooleanInSP(SHOW_SMS_HISTORY_KEY, showSMSHistory, ctx);
		onCommonSettingsChanged(ctx);
	}

    public static boolean getSilenceWhenUnlocked(Context ctx) {
        return getBooleanInSP(SILENCE_WHEN_UNLOCKED_KEY, false, ctx);
    }
	public static void setSilenceWhenUnlocked(Context ctx, boolean silence) {
		setBooleanInSP(SILENCE_WHEN_UNLOCKED_KEY, silence, ctx);
		onCommonSettingsChanged(ctx);
	}


	/**
	 * Any stored value other than the Round or Rect names, including the Mystery default used when
	 * unset, yields Mystery.
	 */
	public static WatchType getWatchFormFactor(Context ctx) {
		String watchTypeString = getStringInSP(WATCH_FORM_FACTOR_KEY, WatchType.Mystery.name(), ctx);
		return watchTypeString.equals(WatchType.Round.name()) ? WatchType.Round : (watchTypeString.equals(WatchType.Rect.name()) ? WatchType.Rect : WatchType.Mystery);
	}
	/**
	 * Unlike most setters, this does not broadcast a change.
	 */
	public static void setWatchFormFactor(Context ctx, WatchType watchType) {
		setStringInSP(WATCH_FORM_FACTOR_KEY, watchType.name(), ctx);
	}

	// App Launch Method
	public static AppLaunchMethod getAppLaunchMethod(Context ctx) {
		String launchMethodString = getStringInSP(APP_LAUNCH_METHOD_KEY, AppLaunchMethod.DISABLED.name(), ctx);
		return AppLaunchMethod.toAppLaunchMethod(launchMethodString);
	}
	public static void setAppLaunchMethod(Context ctx, AppLaunchMethod launchMethod) {
		setStringInSP(APP_LAUNCH_METHOD_KEY, launchMethod.name(), ctx);
		onCommonSettingsChanged(ctx);
	}
	/**
	 * True only for the two methods that rely on motion input, FLICK and DOUBLE_TAP_WATCH; the
	 * touch methods and DISABLED return false.
	 */
	public static boolean doesAppLaunchMethodNeedAcceleration(Context ctx) {
		AppLaunchMethod method = getAppLaunchMethod(ctx);
		return (method == AppLaunchMethod.DOUBLE_TAP_WATCH || method == AppLaunchMethod.FLICK);
	}

	/* SMS SETTINGS
	 */
	// SMS Outgoing
	public static ArrayList<String> getSMSOutgoing(Context ctx) {
		try {
			String outgoingJSON = getStringInSP(SMS_OUTGOING_SETTINGS_KEY, null, ctx);
			if(outgoingJSON != null) {
				Type listType = new TypeToken<ArrayList<String>>(){}.getType();
				return new Gson().fromJson(outgoingJSON, listType);
			}
		} catch (Exception e) {
			AWException.log(e);
		}
		return new ArrayList<String>();
	}
	public static void setSMSOutgoing(Context ctx, ArrayList<String> outgoing) {
		try {
			String outgoingJSON = new Gson().toJson(outgoing);
			setStringInSP(SMS_OUTGOING_SETTINGS_KEY, outgoingJSON, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	// SMS Replies
	public static ArrayList<String> getSMSReplies(Context ctx) {
		try {
			String repliesJSON = getStringInSP(SMS_REPLIES_SETTINGS_KEY, null, ctx);
			if(repliesJSON != null) {
				Type listType = new TypeToken<ArrayList<String>>(){}.getType();
				return new Gson().fromJson(repliesJSON, listType);
			}
		} catch (Exception e) {
			AWException.log(e);
		}
		return new ArrayList<String>();
	}
	public static void setSMSReplies(Context ctx, ArrayList<String> replies) {
		try {
			String repliesJSON = new Gson().toJson(replies);
			setStringInSP(SMS_REPLIES_SETTINGS_KEY, repliesJSON, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	// DrivingReply
	public static String getDrivingReply(Context ctx) {
		try {
			String ret = getStringInSP(SMS_REPLIES_DRIVING_SETTINGS_KEY, null, ctx);
			if(ret != null) return ret;
		} catch(Exception e) {
			AWException.log(e);
		}
		return "Hey, I'm Driving. I 'll get back to you in a bit.";
	}
	public static void setDrivingReply(Context ctx, String newDrivingReply) {
		try {
			setStringInSP(SMS_REPLIES_DRIVING_SETTINGS_KEY, newDrivingReply, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	// SMSUpload
	public static boolean getSMSUploadStatus(Context ctx) {
		boolean SMSUploadStatus = false;
		try {
			SMSUploadStatus = getBooleanInSP(SMS_UPLOAD_SETTINGS_KEY, false, ctx);
		} catch (Exception e) {
			AWException.log(e);
		}
		return SMSUploadStatus;
	}
	public static void setSMSUploadStatus(Context ctx, boolean status) {
		try {
			setBooleanInSP(SMS_UPLOAD_SETTINGS_KEY, status, ctx);
			onCommonSettingsChanged(ctx);
		} catch (Exception e) {
			AWException.log(e);
		}
	}

	// Default Vibration Pattern
	public static ArrayList<Long> getDefaultVibrationPattern(Context ctx) {
		// Built first so it is returned both when no pattern is stored and when parsing the stored
		// JSON fails.
		ArrayList<Long> defaultPattern = new ArrayList<Long>();
		defaultPattern.add(new Long(0));
		defaultPattern.add(new Long(150));
		defaultPattern.add(new Long(200));
		defaultPattern.add(new Long(150));
		try {
			String json = getStringInSP(DEFAULT_VIBRATION_PATTERN_KEY, null, ctx);
			if(json != null) {
				Type listType = new TypeToken<ArrayList<Long>>(){}.getType();
				return new Gson().fromJson(json, listType);
			}
		} catch (Exception e) {
			AWException.log(e);
		}
		return defaultPattern;
	}
	public static void setDefaultVibrationPattern(Context ctx, ArrayList<Long> pattern) {
		try {
			// A null pattern removes the key rather than storing "null", so the next read returns
			// the built-in default again.
			if(pattern != null) {
				String json = new Gson().toJson(pattern);
				setStringInSP(DEFAULT_VIBRATION_PATTERN_KEY, json, ctx);
			} else {
				removeKey(DEFAULT_VIBRATION_PATTERN_KEY, ctx);
			}
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	// Completed Tutorials
	public static ArrayList<String> getCompletedTutorials(Context ctx) {
		try {
			String json = getStringInSP(COMPLETED_TUTORIALS_KEY, null, ctx);
			if(json != null) {
				Type listType = new TypeToken<ArrayList<String>>(){}.getType();
				return new Gson().fromJson(json, listType);

			}
		} catch (Exception e) {
			AWException.log(e);
		}
		return new ArrayList<String>();
	}
	/**
	 * Reads, appends and rewrites the whole list. A name stored twice appears twice, and a failed
	 * read starts again from an empty list.
	 */
	public static void storeCompletedTutorial(Context ctx, String tutorialName) {
		ArrayList<String> tutorials = getCompletedTutorials(ctx);
		tutorials.add(tutorialName);
		try {
			String json = new Gson().toJson(tutorials);
			setStringInSP(COMPLETED_TUTORIALS_KEY, json, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}
	/**
	 * Writes an empty JSON array rather than removing the key; reads give an empty list either
	 * way.
	 */
	public static void clearCompletedTutorials(Context ctx) {
		try {
			ArrayList<String> empty = new ArrayList<String>();
			String json = new Gson().toJson(empty);
			setStringInSP(COMPLETED_TUTORIALS_KEY, json, ctx);
			onCommonSettingsChanged(ctx);
		} catch(Exception e) {
			AWException.log(e);
		}
	}

	/**
	 * Read-modify-write with a start value of 0, so the first call stores and returns 1, and a
	 * stored 2 becomes 3. The counters send no broadcast.
	 */
	public static int incrementNumWearAppLaunches(Context ctx) {
		int numLaunches = getIntInSP(NUM_WEAR_APP_LAUNCHES_KEY, ctx, 0) + 1;
		setIntInSP(NUM_WEAR_APP_LAUNCHES_KEY, numLaunches, ctx);
		return numLaunches;
	}
	public static int getNumWearAppLaunches(Context ctx) {
		return getIntInSP(NUM_WEAR_APP_LAUNCHES_KEY, ctx, 0);
	}
	public static int incrementNumTutorialDismissals(Context ctx) {
		int numDimissals = getIntInSP(NUM_TUTORIAL_DISMISSALS_KEY, ctx, 0) + 1;
		setIntInSP(NUM_TUTORIAL_DISMISSALS_KEY, numDimissals, ctx);
		return numDimissals;
	}
	public static int incrementNumGetStartedTutorialNotifications(Context ctx) {
		int numNotifications = getIntInSP(NUM_GET_STARTED_NOTIFICATIONS_KEY, ctx, 0) + 1;
		setIntInSP(NUM_GET_STARTED_NOTIFICATIONS_KEY, numNotifications, ctx);
		return numNotifications;
	}
	/**
	 * One-way flag; nothing here resets it to false.
	 */
	public static void setHasPostedQuickLaunchNotification(Context ctx) {
		setBooleanInSP(HAS_POSTED_QUICK_LAUNCH_NOTIFICATION_KEY, true, ctx);
	}
	public static boolean getHasPostedQuickLaunchNotification(Context ctx) {
		return getBooleanInSP(HAS_POSTED_QUICK_LAUNCH_NOTIFICATION_KEY, false, ctx);
	}

    /**
     * Each list is stored as a JSON string value inside the outer object, not as a nested array,
     * which is why setFromJson reads them back with getString and parses them again with Gson. If
     * an exception occurs partway, the keys already put are still returned. Counters, tutorials,
     * the driving reply, the watch form factor and the autoset flag are not included.
     */
    public static String toJson(Context ctx) {
        JSONObject settings = new JSONObject();
        try {
            String repliesJSON = new Gson().toJson(getSMSReplies(ctx));
            settings.put(SMS_REPLIES_SETTINGS_KEY, repliesJSON);

            String outgoingJSON = new Gson().toJson(getSMSOutgoing(ctx));
            settings.put(SMS_OUTGOING_SETTINGS_KEY, outgoingJSON);

            String contactsJSON = new Gson().toJson(getFavoriteContacts(ctx));
            settings.put(FAVORITE_CONTACTS_SETTINGS_KEY, contactsJSON);

            boolean showSMSHistory = getShowSMSHistory(ctx);
            settings.put(SHOW_SMS_HISTORY_KEY, showSMSHistory);

		    String vibrationJSON = new Gson().toJson(getDefaultVibrationPattern(ctx));
	        settings.put(DEFAULT_VIBRATION_PATTERN_KEY, vibrationJSON);

            boolean silenceWhenUnlocked = getSilenceWhenUnlocked(ctx);
            settings.put(SILENCE_WHEN_UNLOCKED_KEY, silenceWhenUnlocked);

			// Sends the enum name, which toAppLaunchMethod on the receiving side expects.
			String launchMethodString = getAppLaunchMethod(ctx).name();
            settings.put(APP_LAUNCH_METHOD_KEY, launchMethodString);
        }
        catch(Exception e) {
            AWException.log(e);
        }

        return settings.toString();
    }
    /**
     * Applies the settings in order through the public setters, so each applied setting writes its
     * own preference and sends its own broadcast, up to seven in all. A JSONException, such as a
     * missing key, stops the remaining steps, and the settings applied before it stay saved.
     */
    public static void setFromJson(String json, Context ctx) {
        try {
            JSONObject jsonObject = new JSONObject(new JSONTokener(json));
	        String contactsJSON = jsonObject.getString(FAVORITE_CONTACTS_SETTINGS_KEY);
	        if(contactsJSON != null) {
		        Type listType = new TypeToken<ArrayList<AWContact>>(){}.getType();
		        ArrayList<AWContact> contacts = new Gson().fromJson(contactsJSON, listType);
                // Setting the favorite contacts saves them locally and broadcasts the change
		        setFavoriteContacts(ctx, contacts);
	        }

            String repliesJSON = jsonObject.getString(SMS_REPLIES_SETTINGS_KEY);
            if(repliesJSON != null) {
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                ArrayList<String> replies = new Gson().fromJson(repliesJSON, listType);
                // Setting the SMS Replies saves them locally and broadcasts the change
                setSMSReplies(ctx, replies);
            }

            String outgoingJSON = jsonObject.getString(SMS_OUTGOING_SETTINGS_KEY);
	        if(outgoingJSON != null) {
		        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
		        ArrayList<String> outgoing = new Gson().fromJson(outgoingJSON, listType);
				// Setting the SMS Outgoings saves them locally and broadcasts the change
		        setSMSOutgoing(ctx, outgoing);
	        }

			// getBoolean accepts a JSON boolean or the strings "true"/"false", matching what
			// toJson puts.
			boolean showSMSHistory = jsonObject.getBoolean(SHOW_SMS_HISTORY_KEY);
			setShowSMSHistory(ctx, showSMSHistory);

			String vibrationJSON = jsonObject.getString(DEFAULT_VIBRATION_PATTERN_KEY);
			if(vibrationJSON != null) {
				Type listType = new TypeToken<ArrayList<Long>>(){}.getType();
				ArrayList<Long> vibration = new Gson().fromJson(vibrationJSON, listType);
				setDefaultVibrationPattern(ctx, vibration);
			}

			boolean silenceWhenUnlocked = jsonObject.getBoolean(SILENCE_WHEN_UNLOCKED_KEY);
			setSilenceWhenUnlocked(ctx, silenceWhenUnlocked);

			String launchMethodString = jsonObject.getString(APP_LAUNCH_METHOD_KEY);
	        // An unrecognized name is stored as DISABLED by way of toAppLaunchMethod.
	        setAppLaunchMethod(ctx, AppLaunchMethod.toAppLaunchMethod(launchMethodString));

        } catch(JSONException e) {
            AWException.log(e);
        }
    }

	/**
	 * Uses the application context so the broadcast manager is not bound to a short-lived
	 * component. Only receivers registered for SETTINGS_COMMON_CHANGED_BROADCAST in this process
	 * receive the broadcast.
	 */
	private static void onCommonSettingsChanged(Context ctx) {
		Intent settingsReceived = new Intent(SETTINGS_COMMON_CHANGED_BROADCAST);
		LocalBroadcastManager.getInstance(ctx.getApplicationContext()).sendBroadcast(settingsReceived);

	}

	/* Helper functions to get and set from shared preferences keys
	 */
	protected static String getStringInSP(String key, String defaultValue, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}
	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * following get in the same process already sees the new value.
	 */
	protected static void setStringInSP(String key, String value, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

	protected static void setIntInSP(String key, int value, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	/**
	 * Argument order here is (key, ctx, default), unlike the long and boolean getters, which take
	 * the default before the context.
	 */
	protected static int getIntInSP(String key, Context ctx, int defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		return sp.getInt(key, defaultVal);
	}

	protected static void setLongInSP(String key, long value, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.apply();
	}
	protected static long getLongInSP(String key, long defaultVal, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		return sp.getLong(key, defaultVal);
	}

	protected static boolean getBooleanInSP(String key, boolean defaultVal, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultVal);
	}
	protected static void setBooleanInSP(String key, boolean value, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	private static void removeKey(String key, Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(CYMENEX_SETTINGS_SP_KEY, 	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.apply();
	}

}
