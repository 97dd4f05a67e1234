package app.core;

import android.content.Context;

import inject.Preconditions;
import inject.Provider;

import session.LifecycleScope;
import session.SessionConfig;

/**
 * Called on every sessionConfig() use. Nothing caches the SessionConfig that AppModule returns.
 */
public abstract class SessionConfigProvider implements Provider {
  public static SessionConfig create(AppModule module, Context context, LifecycleScope lifecycleScope) {
    return (SessionConfig) Preconditions.checkProvidesNotNull(
        module.provideExceptionHandler(context, lifecycleScope));
  }
}
