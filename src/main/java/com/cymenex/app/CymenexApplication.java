/*
 * Application subclass that publishes its context, package name, internal and external files
 * directories and itself through static getters, then starts dependency injection from RootModule.
 * These statics are set in onCreate, so every getter returns null before it runs.
 */
package com.cymenex.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cymenex.background.CymenexService;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

public class CymenexApplication extends Application {
	private static Context context = null;

	private static String thePackageName = null;
	private static String theFilesDir = null;
	private static File filesDir = null;
	private static File extFilesDir = null;

	public static Context getAppContext() {
		return context;
	}

	public static String getThePackageName() {
		return thePackageName;
	}

	public static String getTheFilesDir() {
		return theFilesDir;
	}

	public static File getFilesDirFile() {
		return filesDir;
	}

	public static File getExtFilesDir() {
		return extFilesDir;
	}

	public CymenexApplication() {
		// Disable http keep-alive on API level 8 and below
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) { 
			HttpRequest.keepAlive(false);
		}
    }

    /**
     * Attaches the given context as the base without calling onCreate, so the static getters stay
     * null until onCreate is invoked separately.
     */
    public CymenexApplication(Context context) {
    	this();
    	attachBaseContext(context);
    }
    
    public CymenexApplication(Instrumentation instrumentation) {
    	this();
    	attachBaseContext(instrumentation.getTargetContext());
    }
    
	@Override
	public void onCreate() {
		// Save context
		context = getApplicationContext();

		theFilesDir = getFilesDir().getAbsolutePath();
		filesDir = getFilesDir();
		thePackageName = getPackageName();
		
		// getExternalFilesDir can return null when shared storage is unavailable, so
		// getExtFilesDir may return null even after onCreate.
		extFilesDir = getExternalFilesDir(null);
		
		instance = this;

		Injector.init(getRootModule(), this);
	}
	
	private Object getRootModule() {
		return new RootModule();
	}
	 
	/**
	 * Needs onCreate to have run, because before that getAppContext() is null and this call
	 * throws.
	 */
	public static void stopEverything() {
		getAppContext().stopService(new Intent(getAppContext(), CymenexService.class));
	}
	
	private static CymenexApplication instance;

	public static CymenexApplication getInstance() {
		return instance;
	}
}
