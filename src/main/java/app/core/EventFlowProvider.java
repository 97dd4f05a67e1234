package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.flow.MutableSharedFlow;

/**
 * Supplies the MutableSharedFlow for id 2. ReadOnlyEventFlowProvider receives this cached instance.
 */
public abstract class EventFlowProvider implements Provider {
  public static MutableSharedFlow create(AppModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideEventFlow());
  }
}
