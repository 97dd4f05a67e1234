package app.core;

import inject.Preconditions;
import inject.Provider;

import session.LifecycleScope;

/**
 * Supplies the LifecycleScope for id 12, which every sessionConfig() call reuses.
 */
public abstract class ConfigProvider implements Provider {
  public static LifecycleScope create(AppModule module) {
    return (LifecycleScope) Preconditions.checkProvidesNotNull(module.provideLifecycleScope());
  }
}
