package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Supplies the CoroutineScope for id 12, which every sessionConfig() call reuses.
 */
public abstract class ConfigProvider implements Provider {
  public static CoroutineScope create(AppModule module) {
    return (CoroutineScope) Preconditions.checkNotNullFromProvides(module.provideLifecycleScope());
  }
}
