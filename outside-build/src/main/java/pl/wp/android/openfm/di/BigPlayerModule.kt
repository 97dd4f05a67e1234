/*
 * Registers with Koin how to build the big player screen's view model and the repositories, use
 * cases and helpers it depends on. Every entry is a factory, so each request builds a new instance
 * and nothing here is shared between screens. Inside each lambda, get() resolves an argument by
 * the type of the parameter it fills, not by its name, at the moment the object is created. The
 * view model, launcher and window controller also take values the caller must pass in as Koin
 * parameters.
 */
package pl.wp.android.openfm.di

import android.app.Activity

import app.core.launcher.PlayerActivityLauncher
import app.core.radio.player.domain.features.controls.PlayerControlsUseCase
import app.core.radio.player.domain.features.controls.PlayerQueueUseCase
import app.core.radio.player.domain.features.controls.PlayerSeekUseCase
import app.core.radio.player.domain.features.controls.PlayerVolumeUseCase
import app.core.radio.player.domain.features.error.PlayerErrorHandler
import app.core.radio.player.domain.features.media.MiniPlayerAnalytics
import app.core.radio.player.domain.features.media.PlayerMediaRepository
import app.core.radio.player.domain.features.media.PlayerMetadataRepository
import app.core.radio.player.domain.features.media.PlayerPlaylistRepository
import app.core.radio.player.domain.features.media.PlayerSleepTimer
import app.core.radio.player.domain.features.state.PlayerStateMapper
import app.core.radio.player.playback.common.settings.PlayerSettingsStore
import app.core.radio.player.playback.notification.PlayerNotificationHelper
import app.core.radio.player.playback.queue.PlaybackQueue
import app.core.radio.player.playback.queue.info.PlayerInfoHolder
import app.core.radio.player.system.window.PlayerWindowController

import org.koin.dsl.module

import pl.wp.android.openfm.ui.bigplayer.BigPlayerState
import pl.wp.android.openfm.ui.bigplayer.BigPlayerViewModel

/**
 * Nothing here can be resolved until this module is loaded into a Koin application. A missing
 * definition for any requested type only fails at runtime, when that object is first created.
 */
val bigPlayerViewModelModule =
    module {
        // Built with no arguments, so each request gets a fresh holder that keeps no state from
        // any earlier one.
        factory { PlayerInfoHolder() }
        factory {
            PlayerMediaRepository(
                playerContext = get(),
                favoriteStationCache = get(),
            )
        }
        factory {
            PlayerSleepTimer(
                playerContext = get(),
                favoriteStationCache = get(),
            )
        }
        factory {
            PlayerMetadataRepository(
                playerContext = get(),
            )
        }
        factory {
            PlayerPlaylistRepository(
                playerContext = get(),
                favoriteStationCache = get(),
            )
        }
        factory {
            MiniPlayerAnalytics(
                playerContext = get(),
                favoriteCache = get(),
            )
        }
        factory {
            PlayerNotificationHelper(
                localStorage = get(),
            )
        }
        factory {
            PlayerStateMapper(
                playerConfig = get(),
                connectivityChecker = get(),
            )
        }
        factory {
            PlayerSettingsStore(
                playerPreferences = get(),
            )
        }
        factory {
            PlayerErrorHandler(
                service = get(),
            )
        }
        factory {
            PlayerVolumeUseCase(
                dataSource = get(),
            )
        }
        factory {
            PlayerQueueUseCase(
                dataSource = get(),
            )
        }
        factory {
            PlayerSeekUseCase(
                dataSource = get(),
            )
        }
        factory {
            PlayerControlsUseCase(
                dataSource = get(),
            )
        }
        // Because this is a factory, two view models that each request a PlaybackQueue get two
        // separate queues.
        factory { PlaybackQueue() }
        // The caller must pass a BigPlayerState as the first Koin parameter. All other arguments
        // come from get(), so controlsUse and miniControlsUse are each resolved by their own
        // declared parameter type.
        factory { (initialState: BigPlayerState) ->
            BigPlayerViewModel(
                initialState = initialState,
                mediaRepository = get(),
                sleepTimer = get(),
                playlistRepository = get(),
                miniPlayerAnalytics = get(),
                metadataRepository = get(),
                favoriteStationFactory = get(),
                stateMapper = get(),
                favoriteStationService = get(),
                volumeUse = get(),
                queueUse = get(),
                controlsUse = get(),
                miniControlsUse = get(),
                settingsStore = get(),
                errorHandler = get(),
                adsController = get(),
                analyst = get(),
                playbackQueue = get(),
                networkMonitor = get(),
                notificationTracker = get(),
            )
        }
        // Each request must supply the Activity as a parameter. The launcher built here keeps a
        // reference to that Activity.
        factory { (activity: Activity) -> PlayerActivityLauncher(activity) }
        // Same contract as the launcher: the Activity is passed per request, and each request gets
        // a new controller.
        factory { (activity: Activity) -> PlayerWindowController(activity) }
    }
