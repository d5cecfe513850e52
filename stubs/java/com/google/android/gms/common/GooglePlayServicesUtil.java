// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Play services error " + errorCode).create();
	}
}
