package com.cymenex.app;

import dagger.ObjectGraph;

/**
 * Holds the application's object graph.
 */
public class Injector {
	private static ObjectGraph objectGraph = null;

	/**
	 * Builds the graph from the root module (and the modules it includes) and injects the target.
	 */
	public static void init(Object rootModule, Object target) {
		objectGraph = ObjectGraph.create(rootModule);
		objectGraph.inject(target);
	}
}
