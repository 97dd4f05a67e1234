package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Supplies the CoroutineScope for id 12, which every exceptionHandler() call reuses.
 */
public abstract class LifecycleScopeProvider implements Provider {
  public static CoroutineScope create(AppModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideLifecycleScope());
  }
}
