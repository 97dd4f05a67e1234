package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.flow.MutableSharedFlow;

/**
 * Supplies the MutableSharedFlow for id 2. RepositoryProvider receives this cached instance.
 */
public abstract class PlayerStateProvider implements Provider {
  public static MutableSharedFlow create(AppModule module) {
    return (MutableSharedFlow) Preconditions.checkNotNullFromProvides(module.provideEventFlow());
  }
}
