/*
 * Thin wrappers that send messages to the Android log under the shared LOG_TAG, plus a builder for
 * a diagnostic report. The report combines the device's manufacturer, model and OS release with
 * the app version code and two logcat dumps, each captured by running logcat as a child process
 * and reading its output.
 */
package com.cymenex.coffee;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cymenex.coffee.models.AWSettingsCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AWLog
{
	
	public static void d(String string)
	{
		Log.d(SharedConstants.LOG_TAG, string);
	}
	
	public static void e(String string)
	{
		Log.e(SharedConstants.LOG_TAG, string);
	}
	
	public static void v(String string)
	{
		Log.v(SharedConstants.LOG_TAG, string);
	}
	
	public static void w(String string)
	{
		Log.w(SharedConstants.LOG_TAG, string);
	}
	
	/**
	 * Runs the given command line and returns its standard output with each line ending in CRLF.
	 * If an IOException occurs, it is logged and a marker string naming the command is returned
	 * instead of partial output.
	 */
	private static String createLogStringInternal(String logcatParams)
	{
		StringBuilder debuglog = new StringBuilder();
		try
		{
			Process process = Runtime.getRuntime().exec(logcatParams);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			
			// The -d flag passed by createLogString makes logcat dump and exit, which is what lets
			// this loop reach end of stream.
			while ((line = bufferedReader.readLine()) != null)
			{
				debuglog.append(line);
				debuglog.append("\r\n");
			}
			bufferedReader.close();
			process.destroy();
		}
		catch (IOException e)
		{
			AWException.log(e);
			return "ERROR GRABBING LOGS WITH " + logcatParams;
		}
		
		return debuglog.toString();
	}
	
	/**
	 * The report starts with padding newlines and a banner naming deviceType. A '*:DE' dump across
	 * all tags follows, then a dump restricted by -s to the app's own tag.
	 */
	public static String createLogString(String deviceType, Context ctx)
	{
		String logMessage = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n -------- " + deviceType + " LOG -------- \n\n ------- Model & version info -----------\n";
		logMessage += String.format("Manufacturer: %s\nModel: %s\nVersion: %s\n", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
		logMessage += "\nAndroid app version: " + AWSettingsCommon.getAndroidAppVersionCode(ctx);
		logMessage += "\n\n\n------- ALL: -v time -d *:DE -----------\n";
		logMessage += createLogStringInternal("logcat -v time -d *:DE");
		logMessage += "\n\n\n\n\n\n\n\n\n\n\"------- COFFEE: -v time -d -s " + SharedConstants.LOG_TAG + " -----------\n";
		logMessage += createLogStringInternal("logcat -v time -d -s " + SharedConstants.LOG_TAG);
		return logMessage;
	}
	
}
