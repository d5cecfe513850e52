package com.cymenex.app;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

/**
 * Dagger 1.1 loads modules only through their adapters and no annotation processor runs, so this
 * one is written by hand like the others. Keep it in step with AndroidModule.
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  private static final Class<?>[] INCLUDES = {
  };

  public AndroidModule$$ModuleAdapter() {
    super(INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, true /* complete */, true /* library */);
  }

  @Override public AndroidModule newModule() {
    return new AndroidModule();
  }

  @Override public void getBindings(Map<String, Binding<?>> map) {
    map.put("android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
  }

  public static final class ProvideApplicationContextProvidesAdapter extends Binding<Context>
      implements Provider<Context> {
    private final AndroidModule module;

    public ProvideApplicationContextProvidesAdapter(AndroidModule module) {
      super("android.content.Context", null, IS_SINGLETON, "com.cymenex.app.AndroidModule.provideApplicationContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideApplicationContext();
    }
  }
}
