/*
 * Returns AppModule's Json instance. A null result throws NullPointerException.
 */
package app.core;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public abstract class JsonProvider implements Provider {
  public static Json create(AppModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideJson());
  }
}
