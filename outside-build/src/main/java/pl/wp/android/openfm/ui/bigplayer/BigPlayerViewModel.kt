/*
 * Holds the big player screen's state as an MvRx view model and drives it from RxJava streams. A
 * station is loaded by id, by position, by lowest position for an id, or as the next or previous
 * station relative to the current position. Each result lands in streamRequestAsync and
 * streamRequest. Once a load succeeds, the station id goes into stationIdSubject, which feeds
 * separate pipelines for station-change side effects, tracks, favorite status and playing status.
 * The first track of each track list feeds the progress pipeline. User actions read the current
 * state through withState and start one-off requests whose results are reduced back into state.
 */
package pl.wp.android.openfm.ui.bigplayer

import app.shared.core.main.domain.config.preroll.PlayerNetworkMonitor
import app.shared.core.main.domain.entity.Track
import app.shared.core.main.domain.usecase.favorites.FavoriteStationFactory
import app.shared.core.main.domain.usecase.favorites.FavoriteStationService
import app.shared.core.main.domain.usecase.playback.MiniPlayerControlsUseCase
import app.shared.core.main.domain.usecase.playback.PlayerControlsUseCase
import app.shared.core.main.domain.usecase.playback.PlayerQueueUseCase
import app.shared.core.main.domain.usecase.playback.PlayerVolumeUseCase
import app.shared.core.main.domain.usecase.progress.PlayerErrorHandler
import app.shared.core.main.domain.usecase.stream.MiniPlayerAnalytics
import app.shared.core.main.domain.usecase.stream.PlayerMediaRepository
import app.shared.core.main.domain.usecase.stream.PlayerMetadataRepository
import app.shared.core.main.domain.usecase.stream.PlayerPlaylistRepository
import app.shared.core.main.domain.usecase.stream.PlayerSleepTimer
import app.shared.core.main.domain.usecase.tracks.PlayerStateMapper
import app.shared.core.main.framework.toast.PlayerAdsController
import app.shared.core.main.platform.system.NotificationTracker
import app.shared.core.main.ui.ads.requests.BigPlayerAdRequestFactory
import app.shared.core.main.ui.base.BaseViewModel
import app.shared.core.main.ui.bigplayer.FavoriteStatusConsumer
import app.shared.core.main.ui.bigplayer.FavoriteStatusMapper
import app.shared.core.main.ui.bigplayer.PlaybackQueue
import app.shared.core.main.ui.bigplayer.PrerollErrorHandler
import app.shared.core.main.ui.bigplayer.PrerollMapper
import app.shared.core.main.ui.bigplayer.StationChangeConsumer
import app.shared.core.main.ui.bigplayer.StationDelayConsumer
import app.shared.core.main.ui.bigplayer.StationPlayingConsumer
import app.shared.core.main.ui.bigplayer.StationPlayingMapper
import app.shared.core.main.ui.bigplayer.TrackChangeConsumer
import app.shared.core.main.ui.bigplayer.TrackChangeMapper
import app.shared.core.main.ui.bigplayer.TrackMapper
import app.shared.core.main.ui.bigplayer.TrackProgressConsumer
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.Fail
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized
import com.airbnb.mvrx.ViewModelContext
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.domain.model.StreamRequest
import pl.wp.android.openfm.framework.analytics.Analyst
import pl.wp.android.openfm.framework.toast.ToastState
import pl.wp.android.openfm.utils.extensions.reportAsError

/**
 * Built through the companion factory, which resolves every dependency from Koin and passes the
 * MvRx state in as initialState.
 */
class BigPlayerViewModel(
    initialState: BigPlayerState,
    private val getStreamRequestForNextStation: PlayerMediaRepository,
    private val getStreamRequestForPrevStation: PlayerSleepTimer,
    private val getStreamRequest: PlayerPlaylistRepository,
    private val getStreamRequestWithLowestPosition: PlayerMetadataRepository,
    private val getStreamRequestForPosition: MiniPlayerAnalytics,
    private val observeFavoriteStationStatus: FavoriteStationFactory,
    private val observeTracksForStation: PlayerStateMapper,
    private val toggleFavoriteStationStatus: FavoriteStationService,
    private val getBigPlayerAdRequest: BigPlayerAdRequestFactory,
    private val observeTrackProgress: PlayerErrorHandler,
    private val playMusic: PlayerVolumeUseCase,
    private val stopMusic: PlayerQueueUseCase,
    private val observeCurrentStationPlayingStatus: PlayerControlsUseCase,
    private val observeCurrentPlaybackInfo: MiniPlayerControlsUseCase,
    private val toastStateMapper: PlayerAdsController,
    private val analyst: Analyst,
    private val getEnterAnimationDuration: PlaybackQueue,
    private val getPrerollRemoteConfigData: PlayerNetworkMonitor,
    private val systemFields: NotificationTracker
) : BaseViewModel<BigPlayerState>(initialState) {

    /**
     * Latest loaded station id. A BehaviorSubject replays its last value to new subscribers, so an
     * id pushed while the pipelines below are still held back by delaySubscription still reaches
     * them when they subscribe.
     */
    private val stationIdSubject = BehaviorSubject.create<Int>()
    /**
     * Latest first track of the loaded track list, replayed in the same way to the progress
     * pipeline.
     */
    private val trackSubject = BehaviorSubject.create<Track>()

    init {
        // Runs for each successful stream request. The destructured first component is the
        // station, and its id restarts every pipeline built on stationIdSubject.
        asyncSubscribe(BigPlayerState::streamRequestAsync) { (station) ->
            stationIdSubject.onNext(station.id)
        }

        // Only the first track is followed for progress. An empty list pushes nothing, so
        // trackProgress keeps its previous value.
        asyncSubscribe(BigPlayerState::tracks) { tracks ->
            tracks.firstOrNull()
                ?.let { trackSubject.onNext(it) }
        }

        // switchMap drops the previous track's progress stream when a new track arrives, so only
        // the latest track writes trackProgress.
        trackSubject
            .subscribeOn(Schedulers.io())
            .switchMap(TrackMapper(this))
            .doOnError(TrackProgressConsumer(this))
            .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
            .execute {
                // it() has no value while loading or after an error, so progress falls back to 0
                // in those cases.
                copy(trackProgress = it() ?: 0)
            }

        // Exists only for the StationChangeConsumer side effect on each station id.
        stationIdSubject
            .subscribeOn(Schedulers.io())
            .doOnNext(StationChangeConsumer(this))
            .doOnError(StationDelayConsumer(this))
            .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
            .execute {
                // State is returned unchanged; execute only keeps this stream subscribed along
                // with the other pipelines.
                this
            }

        // A new station id switches to that station's tracks. The tracks Async written here is
        // what the asyncSubscribe on tracks above reacts to.
        stationIdSubject
            .subscribeOn(Schedulers.io())
            .switchMap(TrackChangeMapper(this))
            .doOnError(TrackChangeConsumer(this))
            .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
            .execute {
                copy(tracks = it)
            }

        stationIdSubject
            .switchMap(FavoriteStatusMapper(this))
            .subscribeOn(Schedulers.io())
            .doOnError(FavoriteStatusConsumer(this))
            .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
            .execute {
                // favoriteStatusAsync keeps the loading and error state, while favoriteStatus
                // holds only the value, which is null whenever the Async carries none.
                copy(favoriteStatusAsync = it, favoriteStatus = it())
            }

        // Requests an ad only when none has been requested yet and the station is loaded
        selectSubscribe(BigPlayerState::adRequest, BigPlayerState::streamRequestAsync) { adRequest, streamRequest ->
            if (adRequest.shouldLoad && adRequest !is Fail && streamRequest is Success) {
                // MvRx's shouldLoad is true for Uninitialized and Fail, so together with the Fail
                // check only an Uninitialized adRequest passes. For example, after a Success the
                // ad is not requested again until LoadNextStation or LoadPreviousStation resets
                // adRequest to Uninitialized.
                getBigPlayerAdRequest(streamRequest().station.id)
                    .subscribeOn(Schedulers.io())
                    .doOnError { it.reportAsError(this) }
                    .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
                    .execute {
                        copy(adRequest = it)
                    }
            }
        }

        stationIdSubject
            .switchMap(StationPlayingMapper(this))
            .subscribeOn(Schedulers.io())
            .doOnError(StationPlayingConsumer(this))
            .delaySubscription(getEnterAnimationDuration(), TimeUnit.MILLISECONDS)
            .execute {
                // Falls back to false whenever the Async has no value, which makes
                // TogglePlaybackState pick the play branch.
                copy( isCurrentStationPlaying = it() ?: false)
            }

        // Not keyed by station and not delayed by the enter animation duration; it subscribes
        // directly from init.
        observeCurrentPlaybackInfo()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute {
                copy(playbackInfo = it)
            }

        // PrerollErrorHandler sees the error first. onErrorReturn then turns it into an empty
        // message, so the reducer receives a value instead of a Fail.
        getPrerollRemoteConfigData()
            .subscribeOn(Schedulers.io())
            .map(PrerollMapper())
            .doOnError(PrerollErrorHandler(this))
            .onErrorReturn { "" }
            .execute {
                copy(prerollMessage = it)
            }
    }

    /**
     * Like the other two loaders, passes its Async to a reducer that sets both streamRequestAsync
     * and streamRequest. A Success then reaches stationIdSubject through the asyncSubscribe in
     * init.
     */
    fun loadStation(stationId: Int) {
        getStreamRequest(stationId)
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute(LoadStation)
    }

    fun loadStationByPosition(position: Int) {
        getStreamRequestForPosition(position)
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute(LoadStationByPosition)
    }

    fun loadFirstStationById(id: Int) {
        getStreamRequestWithLowestPosition(id)
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute(LoadFirstStationById)
    }

    /**
     * withState runs the action with the current state, so next and previous are computed from the
     * position of the stream request already held.
     */
    fun loadNextStation() = withState(LoadNextStation())

    fun loadPreviousStation() = withState(LoadPreviousStation())

    fun togglePlaybackState() = withState(TogglePlaybackState())

    fun toggleFavoriteStationStatus() = withState(ToggleFavoriteStationStatus())

    /**
     * setState applies HideToast, which only sets toastState to NOT_VISIBLE.
     */
    fun hideToast() = setState(HideToast)

    private inner class LoadNextStation : (BigPlayerState) -> Unit {

        override fun invoke(state: BigPlayerState) {
            // With no stream request in state there is no position to step from, so nothing is
            // requested.
            val position = state.streamRequest?.position ?: return
            getStreamRequestForNextStation(position)
                .subscribeOn(Schedulers.io())
                .doOnError { it.reportAsError(this@BigPlayerViewModel) }
                .execute {
                    // tracks and adRequest are reset so the old station's tracks are dropped and
                    // the ad condition in init can pass again for the new station.
                    copy(
                        streamRequestAsync = it,
                        streamRequest = it(),
                        tracks = Uninitialized,
                        adRequest = Uninitialized
                    )
                }
        }
    }

    private inner class LoadPreviousStation : (BigPlayerState) -> Unit {

        override fun invoke(state: BigPlayerState) {
            // Mirrors LoadNextStation, stepping backward through getStreamRequestForPrevStation
            // with the same resets.
            val position = state.streamRequest?.position ?: return
            getStreamRequestForPrevStation(position)
                .subscribeOn(Schedulers.io())
                .doOnError { it.reportAsError(this@BigPlayerViewModel) }
                .execute {
                    copy(
                        streamRequestAsync = it,
                        streamRequest = it(),
                        tracks = Uninitialized,
                        adRequest = Uninitialized
                    )
                }
        }
    }

    private inner class TogglePlaybackState : (BigPlayerState) -> Unit {

        override fun invoke(state: BigPlayerState) {
            // apply makes position refer to the current stream request. Without a stream request
            // the toggle does nothing.
            state.streamRequest?.apply {
                when {
                    // Both branches return the state unchanged. In this class
                    // isCurrentStationPlaying is written only by the StationPlayingMapper pipeline
                    // in init.
                    state.isCurrentStationPlaying -> stopMusic()
                        .subscribeOn(Schedulers.io())
                        .doOnError { it.reportAsError(this@BigPlayerViewModel) }
                        .execute { this }
                    !state.isCurrentStationPlaying -> playMusic(position, true)
                        .subscribeOn(Schedulers.io())
                        .doOnError { it.reportAsError(this@BigPlayerViewModel) }
                        .execute { this }
                }
            }
        }
    }

    private inner class ToggleFavoriteStationStatus : (BigPlayerState) -> Unit {

        override fun invoke(state: BigPlayerState) {
            state.streamRequest?.apply {
                toggleFavoriteStationStatus(station.id)
                    .subscribeOn(Schedulers.io())
                    .doOnError { it.reportAsError(this@BigPlayerViewModel) }
                    .execute {
                        // Every Async update, including the loading one with no value, is passed
                        // to toastStateMapper.map. hideToast later sets the toast back to
                        // NOT_VISIBLE.
                        copy(toastState = toastStateMapper.map(it()))
                    }
            }
        }
    }

    /**
     * Same reducer body as LoadFirstStationById and LoadStation: it stores the Async and its value
     * without touching tracks or adRequest.
     */
    private object LoadStationByPosition : (BigPlayerState, Async<StreamRequest>) -> BigPlayerState {

        override fun invoke(state: BigPlayerState, async: Async<StreamRequest>): BigPlayerState {
            return state.copy(streamRequestAsync = async, streamRequest = async())
        }
    }

    private object LoadFirstStationById : (BigPlayerState, Async<StreamRequest>) -> BigPlayerState {

        override fun invoke(state: BigPlayerState, async: Async<StreamRequest>): BigPlayerState {
            return state.copy(streamRequestAsync = async, streamRequest = async())
        }
    }

    private object LoadStation : (BigPlayerState, Async<StreamRequest>) -> BigPlayerState {

        override fun invoke(state: BigPlayerState, async: Async<StreamRequest>): BigPlayerState {
            return state.copy(streamRequestAsync = async, streamRequest = async())
        }
    }

    private object HideToast : (BigPlayerState) -> BigPlayerState {
        override fun invoke(state: BigPlayerState): BigPlayerState {
            return state.copy(toastState = ToastState.NOT_VISIBLE)
        }
    }

    companion object : MvRxViewModelFactory<BigPlayerViewModel, BigPlayerState> {
        @JvmStatic
        override fun create(viewModelContext: ViewModelContext, state: BigPlayerState): BigPlayerViewModel? {
            // inject is lazy and .value resolves it at once. parametersOf(state) hands the MvRx
            // state to Koin as the constructor's initialState.
            return viewModelContext.activity.inject<BigPlayerViewModel> { parametersOf(state) }.value
        }
    }
}
