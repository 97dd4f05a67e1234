package app.core;

import inject.Preconditions;
import inject.Provider;

import playback.PlaybackRepository;
import playback.PlayerState;

/**
 * Supplies the PlaybackRepository for id 13, built from the cached PlayerState.
 */
public abstract class RepositoryProvider implements Provider {
  public static PlaybackRepository create(AppModule module, PlayerState playerState) {
    return (PlaybackRepository) Preconditions.checkProvidesNotNull(module.provideRepository(playerState));
  }
}
