/*
 * Incomplete Dagger module naming CymenexApplication and AWActivityDebug as injection targets.
 */
package com.cymenex.app;

import com.cymenex.app.ui.activities.AWActivityDebug;

import dagger.Module;

@Module(complete = false,
injects = {
		CymenexApplication.class,
		AWActivityDebug.class
}
)
public class CymenexModule {
}
