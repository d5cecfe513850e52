package com.cymenex.settings;

import android.content.Context;

import com.cymenex.app.CymenexApplication;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWSettingsCommon;

/**
 * The phone's settings: the shared ones plus those only the phone keeps, all in the same
 * preferences file.
 */
public class AWSettings extends AWSettingsCommon {
	private static final String ANDROID_APP_REQUIRED_VERSION_CODE_KEY = "AndroidAppRequiredVersionCode";
	private static final String ANDROID_APP_REQUIRED_VERSION_NAME_KEY = "AndroidAppRequiredVersionName";
	private static final String ANDROID_APP_NEEDS_UPDATE_KEY = "AndroidAppNeedsUpdate";
	private static final String HAS_REPORTED_SERVICE_LAUNCH_KEY = "HasReportedServiceLaunch";
	private static final String WATCH_ANDROID_VERSION_KEY = "WatchAndroidVersion";
	private static final String WATCH_MANUFACTURER_KEY = "WatchManufacturer";
	private static final String WATCH_MODEL_KEY = "WatchModel";

	// Required app version
	public static int getAndroidAppRequiredVersionCode(Context ctx) {
		return getIntInSP(ANDROID_APP_REQUIRED_VERSION_CODE_KEY, ctx, 0);
	}
	public static void setAndroidAppRequiredVersionCode(Context ctx, int versionCode) {
		setIntInSP(ANDROID_APP_REQUIRED_VERSION_CODE_KEY, versionCode, ctx);
	}
	public static void setAndroidAppRequiredVersionName(Context ctx, String versionName) {
		setStringInSP(ANDROID_APP_REQUIRED_VERSION_NAME_KEY, versionName, ctx);
	}
	/**
	 * Called without a Context, so it saves through the application context, which the
	 * Application sets before any service runs.
	 */
	public static void setAndroidAppNeedsUpdate(boolean needsUpdate) {
		Context ctx = CymenexApplication.getAppContext();
		if(ctx != null) {
			setBooleanInSP(ANDROID_APP_NEEDS_UPDATE_KEY, needsUpdate, ctx);
		}
	}

	/**
	 * The time the package was first installed, or 0 when it is unknown.
	 */
	public static long getInstallDateTime(Context ctx) {
		long ret = 0;
		try {
			ret = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
		} catch(Exception e) {
			AWException.log(e);
		}
		return ret;
	}

	public static boolean getHasReportedServiceLaunch(Context ctx) {
		return getBooleanInSP(HAS_REPORTED_SERVICE_LAUNCH_KEY, false, ctx);
	}
	public static void setHasReportedServiceLaunch(Context ctx, boolean hasReported) {
		setBooleanInSP(HAS_REPORTED_SERVICE_LAUNCH_KEY, hasReported, ctx);
	}

	// Watch info, as the watch last reported it
	public static void setWatchAndroidVersion(Context ctx, int appVersion) {
		setIntInSP(WATCH_ANDROID_VERSION_KEY, appVersion, ctx);
	}
	public static void setWatchManufacturer(Context ctx, String manufacturer) {
		setStringInSP(WATCH_MANUFACTURER_KEY, manufacturer, ctx);
	}
	public static void setWatchModel(Context ctx, String model) {
		setStringInSP(WATCH_MODEL_KEY, model, ctx);
	}
	/**
	 * Never null: "" until the watch has reported its model.
	 */
	public static String getWatchModel(Context ctx) {
		return getStringInSP(WATCH_MODEL_KEY, "", ctx);
	}
}
