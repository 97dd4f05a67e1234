package app.core;

import android.content.ComponentName;
import android.content.Context;

import inject.Preconditions;
import inject.Provider;

/**
 * Called again for each session token that case 14 builds.
 */
public abstract class ComponentNameProvider implements Provider {
  public static ComponentName create(AppModule module, Context context) {
    return (ComponentName) Preconditions.checkProvidesNotNull(module.provideComponentName(context));
  }
}
