package com.cymenex.app;

import android.content.Context;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Android objects for the graph. CymenexApplication sets its context before the graph is built.
 */
@Module(library = true)
public class AndroidModule {
	@Provides @Singleton Context provideApplicationContext() {
		return CymenexApplication.getAppContext();
	}
}
