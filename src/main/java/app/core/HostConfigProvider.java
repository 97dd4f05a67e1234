/*
 * Returns AppModule's HostConfig for the context, and throws NullPointerException if the module
 * returns null.
 */
package app.core;

import android.content.Context;

import config.HostConfig;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class HostConfigProvider implements Provider {
  public static HostConfig create(AppModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.provideHostConfig(context));
  }
}
