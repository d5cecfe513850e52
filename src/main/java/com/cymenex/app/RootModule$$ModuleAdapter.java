/*
 * Dagger adapter for RootModule that registers no injection keys or static injections and pulls in
 * AndroidModule and CymenexModule. It flags the module complete, non-overriding and not a library,
 * matching RootModule's annotation.
 */
package com.cymenex.app;

import dagger.internal.ModuleAdapter;

public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  private static final Class<?>[] INCLUDES = {
    AndroidModule.class,
    CymenexModule.class,
  };

  public RootModule$$ModuleAdapter() {
    super(INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, true /* complete */, false /* library */);
  }

  @Override public RootModule newModule() {
    return new RootModule();
  }
}
