package com.cymenex.app;

import dagger.internal.ModuleAdapter;

public final class CymenexModule$$ModuleAdapter extends ModuleAdapter<CymenexModule> {
  /**
   * These keys must match the classes in CymenexModule's injects list; renaming either class breaks
   * the lookup.
   */
  private static final String[] INJECTS = { "members/com.cymenex.app.CymenexApplication", "members/com.cymenex.app.ui.activities.AWActivityDebug", };
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  private static final Class<?>[] INCLUDES = {
  };

  public CymenexModule$$ModuleAdapter() {
    // The flags mirror the annotation: not complete and not a library.
    super(INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, false /* complete */, false /* library */);
  }

  @Override public CymenexModule newModule() {
    return new CymenexModule();
  }
}
