package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.MutableSharedFlow;

/**
 * Supplies the SharedFlow for id 13, built from the cached MutableSharedFlow.
 */
public abstract class RepositoryProvider implements Provider {
  public static SharedFlow create(AppModule module, MutableSharedFlow playerState) {
    return (SharedFlow) Preconditions.checkNotNullFromProvides(module.provideReadOnlyEventFlow(playerState));
  }
}
