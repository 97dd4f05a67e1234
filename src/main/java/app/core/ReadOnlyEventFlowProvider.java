package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.MutableSharedFlow;

/**
 * Supplies the SharedFlow for id 13, built from the cached MutableSharedFlow.
 */
public abstract class ReadOnlyEventFlowProvider implements Provider {
  public static SharedFlow create(AppModule module, MutableSharedFlow eventFlow) {
    return Preconditions.checkNotNullFromProvides(module.provideReadOnlyEventFlow(eventFlow));
  }
}
