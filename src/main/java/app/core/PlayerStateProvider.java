package app.core;

import inject.Preconditions;
import inject.Provider;

import playback.PlayerState;

/**
 * Supplies the PlayerState for id 2. RepositoryProvider receives this cached instance.
 */
public abstract class PlayerStateProvider implements Provider {
  public static PlayerState create(AppModule module) {
    return (PlayerState) Preconditions.checkProvidesNotNull(module.provideEventFlow());
  }
}
