package app.core;

import inject.Preconditions;
import inject.Provider;

import playback.PlaybackService;

/**
 * Supplies the PlaybackService for id 1, cached application-wide.
 */
public abstract class PlaybackServiceProvider implements Provider {
  public static PlaybackService create(AppModule module) {
    return (PlaybackService) Preconditions.checkProvidesNotNull(module.provideStateFlow());
  }
}
