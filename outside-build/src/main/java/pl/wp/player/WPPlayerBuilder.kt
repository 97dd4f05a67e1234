/*
 * Collects player options in mutable properties, then build wires them into a new WPPlayer whose
 * views are created later. build turns the options into a WPPlayerSettings and one shared
 * SchedulersWrapper, then creates the resources service, the PlayerScheduler and the
 * StateDataManager. WPPlayerImpl receives these together with a PlayerViewFactories of lambdas
 * that each need a WPPlayerView. Once the player exists, the state manager gets it as its player
 * and event listener, and the global AdsCallbacksHolder is pointed at that state manager.
 */
package pl.wp.player

import common.tracking.api.core.AdsCallbacksHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pl.wp.player.api.ClipResourcesServiceBuilder
import pl.wp.player.api.ads.impl.wptv.AdsQueryBuilder
import pl.wp.player.api.ads.impl.wptv.AdsRequestParams
import pl.wp.player.cast.CastManagerImpl
import pl.wp.player.exception.PlayerConfigNotInitializedException
import pl.wp.player.fullscreen.FullScreenState
import pl.wp.player.impl.WPPlayerImpl
import pl.wp.player.quality.VideoQuality
import pl.wp.player.state.StateDataManager
import pl.wp.player.view.WPPlayerView
import pl.wp.player.view.mediaplayer.impl.audioplayer.MediaPlayerAudioOnlyViewImpl
import pl.wp.player.view.mediaplayer.impl.videoplayer.MediaPlayerPrerollView
import pl.wp.player.view.mediaplayer.impl.videoplayer.MediaPlayerVideoViewImpl
import pl.wp.player.visibility.VisibilityNotifier
import sdk.video.core.PlayerConfig
import sdk.video.core.ResourceProvider
import sdk.video.core.WPPlayer
import sdk.video.core.ads.AdsCallbacks
import sdk.video.core.api.clip.config.ClipResourcesConfig
import sdk.video.core.ima.player.Ima3Player
import sdk.video.core.ima.player.factory.Ima3Factory
import sdk.video.core.service.PlayerScheduler
import sdk.video.core.service.ima.provider.Ima3Provider
import sdk.video.core.service.resources.AdsResourcesHolder
import sdk.video.core.setup.PlayerViewFactories
import sdk.video.core.setup.SchedulersWrapper
import sdk.video.core.setup.WPPlayerSettings
import sdk.video.core.state.StateEvents
import sdk.video.core.state.binding.PlayerStateBinder
import sdk.video.core.ui.WPPlayerConfig
import sdk.video.core.ui.controls.panel.ControlPanelPresenter
import sdk.video.core.ui.controls.panel.ControlPanelView
import sdk.video.core.ui.model.PlayerState

/**
 * buduje [WPPlayer] do którego potem trzeba przypiąć widok.
 */
class WPPlayerBuilder {

    /**
     * getMediaPlayerView picks a factory by player type: VIDEO and AUDIO get their own view and
     * every other type gets MediaPlayerPrerollView. Each factory dereferences the view with !!, so
     * calling it with null throws NullPointerException.
     */
    companion object {
        /** view factory used to instantiate mediaplayer views */
        private fun getMediaPlayerView(playerType: PlayerType) = when (playerType) {
            PlayerType.VIDEO -> {
                { view: WPPlayerView? -> MediaPlayerVideoViewImpl(view!!.mediaPlayerViewLayer) }
            }
            PlayerType.AUDIO -> {
                { view: WPPlayerView? -> MediaPlayerAudioOnlyViewImpl(view!!.mediaPlayerViewLayer) }
            }
            else -> {
                { view: WPPlayerView? -> MediaPlayerPrerollView(view!!.mediaPlayerViewLayer) }
            }
        }
    }

    /**
     * These are passed into WPPlayerSettings when build runs, so reassigning them afterwards does
     * not reach a player that is already built.
     */
    var contentId: String? = null
    var preRollParams: AdsRequestParams? = null
    var postRollParams: AdsRequestParams? = null

    /**
     * playerType selects the media view factory, and when it is AUDIO it also sets the audio flag
     * passed to ClipResourcesServiceBuilder.create.
     */
    var playerType = PlayerType.VIDEO
    var autoPlay = true
    var controlsEnabled = true
    var preloadEnabled = true
    var videoQuality = VideoQuality.LQ
    /**
     * Exposed so callers can configure the ad query before build. The same instance, not a copy,
     * is passed to ClipResourcesServiceBuilder.create.
     */
    val adsQueryBuilder = AdsQueryBuilder()

    /**
     * Both values are read from PlayerConfig when the builder is constructed, so PlayerConfig must
     * be initialized first; otherwise the constructor throws PlayerConfigNotInitializedException.
     */
    private var playerConfig: WPPlayerConfig =
        PlayerConfig.wpPlayerConfig ?: throw PlayerConfigNotInitializedException()
    private var resources: ResourceProvider =
        PlayerConfig.resourceProvider ?: throw PlayerConfigNotInitializedException()

    private var clipResourceName: String = ""

    fun build(): WPPlayer {
        val wpPlayerSettings = WPPlayerSettings(
            false,
            autoPlay,
            controlsEnabled,
            contentId,
            this.preRollParams,
            this.postRollParams
        )

        // A single wrapper holding the io, Android main-thread and computation schedulers is
        // shared by the control panel presenter, the PlayerScheduler and the player.
        val schedulersWrapper = SchedulersWrapper(
            Schedulers.io(),
            AndroidSchedulers.mainThread(),
            Schedulers.computation()
        )

        val mediaPlayerView = getMediaPlayerView(playerType)
        // The factories below are not invoked here. They are only stored in PlayerViewFactories,
        // and each needs a non-null WPPlayerView when it is called.
        val getControlPanelPresenter = { view: WPPlayerView?, state: PlayerState ->
            ControlPanelPresenter(
                ControlPanelView(view!!.controlPanelLayer),
                state.controlsModel(),
                schedulersWrapper,
                wpPlayerSettings
            )
        }
        val getCastPlayer = { view: WPPlayerView? -> CastManagerImpl(view!!.context) }
        val getVisibilityNotifier = { view: WPPlayerView? -> VisibilityNotifier(view!!) }

        val resourcesService = ClipResourcesServiceBuilder.create(
            resources,
            adsQueryBuilder,
            playerType == PlayerType.AUDIO,
            ClipResourcesConfig(),
            clipResourceName
        )
        val playerScheduler = PlayerScheduler(
            AdsResourcesHolder(resources),
            schedulersWrapper
        )
        val stateEvents = StateEvents()
        // Created before the player so it can go into both PlayerStateBinder and WPPlayerImpl. Its
        // listeners are filled in only after the player exists.
        val stateDataManager = StateDataManager(
            videoQuality,
            wpPlayerSettings,
            FullScreenState.OFF,
            stateEvents,
            playerScheduler,
            playerConfig
        )
        // Must follow stateDataManager, whose adsCallbacks every Ima3Player created by this
        // factory receives.
        val getIma3Player = { view: WPPlayerView? ->
            Ima3Player(
                view!!.imaLayer,
                stateDataManager.adsCallbacks,
                Ima3Factory(Ima3Provider())
            )
        }

        val player = WPPlayerImpl(
            PlayerViewFactories(
                mediaPlayerView,
                getControlPanelPresenter,
                getIma3Player,
                getCastPlayer,
                getVisibilityNotifier
            ),
            schedulersWrapper,
            PlayerStateBinder(stateDataManager),
            stateDataManager,
            resourcesService,
            stateEvents,
            false,
            preloadEnabled
        )

        // Assigned here rather than through a constructor because the player itself needs the
        // state manager first. This closes the loop so the state manager can report back to the
        // player.
        stateDataManager.playerListener = player
        stateDataManager.eventListener = player

        // the state manager receives all ad callbacks
        AdsCallbacksHolder.callbacks = AdsCallbacks(
            false,
            false,
            false,
            stateDataManager,
            stateDataManager,
            stateDataManager
        )
        // Each build replaces AdsCallbacksHolder.callbacks, so ad callbacks go to the state
        // manager of whichever player was built last.
        return player
    }

}
