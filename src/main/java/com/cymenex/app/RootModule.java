/*
 * Complete, non-library Dagger root that combines the AndroidModule and CymenexModule bindings.
 */
package com.cymenex.app;

import dagger.Module;

@Module(
		includes =  {
				AndroidModule.class,
				CymenexModule.class
		},
		complete = true,
		library = false)
public class RootModule {
	
	
}
