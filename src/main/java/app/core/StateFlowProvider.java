/*
 * Gets the MutableStateFlow from AppModule through one static factory method.
 */
package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Supplies the MutableStateFlow for id 1, cached application-wide.
 */
public abstract class StateFlowProvider implements Provider {
  public static MutableStateFlow create(AppModule module) {
    // A null result throws instead of being returned.
    return Preconditions.checkNotNullFromProvides(module.provideStateFlow());
  }
}
