/*
 * Keeps the mini player state in step with streams from the injected use cases. The init block
 * opens three subscriptions on the io scheduler as soon as the view model is built. MvRx's execute
 * wraps each stream's events as Loading, Success or Fail and writes them into one MiniPlayerState
 * field. Progress depends on playback info through switchMap. The companion object lets MvRx build
 * the view model through Koin with the given state.
 */
package pl.wp.android.openfm.ui.miniplayer

import radio.player.core.common.presentation.base.BaseViewModel
import radio.player.core.common.presentation.miniplayer.PlaybackInfoConsumer
import radio.player.core.common.presentation.miniplayer.PlaybackInfoErrorConsumer
import radio.player.core.common.presentation.miniplayer.PlaybackProgressErrorConsumer
import radio.player.core.common.presentation.miniplayer.PlaybackProgressMapper
import radio.player.core.common.presentation.miniplayer.PlayingStateErrorConsumer
import radio.player.core.common.domain.usecase.progress.MiniPlayerPlaybackUseCase
import radio.player.core.common.domain.usecase.playback.MiniPlayerControlsUseCase
import radio.player.core.common.domain.usecase.playback.MiniPlayerStateUseCase
import radio.player.core.common.domain.usecase.stream.MiniPlayerAnalytics
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class MiniPlayerViewModel(
    initialState: MiniPlayerState,
    val observeCurrentPlayingState: MiniPlayerStateUseCase,
    val observeCurrentPlaybackInfo: MiniPlayerControlsUseCase,
    val observeMiniPlayerPlaybackProgress: MiniPlayerPlaybackUseCase,
    val getStreamRequestForPosition: MiniPlayerAnalytics
) : BaseViewModel<MiniPlayerState>(initialState) {

    init {
        observeCurrentPlayingState.playingState
            .isPlaying()
            .subscribeOn(Schedulers.io())
            .doOnError(PlayingStateErrorConsumer(this))
            .execute {
                copy(isPlaying = it)
            }

        observeCurrentPlaybackInfo.playbackInfo()
            .subscribeOn(Schedulers.io())
            .doOnNext(PlaybackInfoConsumer(this))
            .doOnError(PlaybackInfoErrorConsumer(this))
            .execute {
                copy(playbackInfo = it)
            }

        // Progress is derived from the current playback info stream
        observeCurrentPlaybackInfo.playbackInfo()
            .subscribeOn(Schedulers.io())
            .switchMap(PlaybackProgressMapper(this))
            .doOnError(PlaybackProgressErrorConsumer(this))
            .execute {
                copy(playbackProgress = it)
            }
    }

    companion object : MvRxViewModelFactory<MiniPlayerViewModel, MiniPlayerState> {
        @JvmStatic
        override fun create(viewModelContext: ViewModelContext, state: MiniPlayerState): MiniPlayerViewModel? {
            return viewModelContext.activity.inject<MiniPlayerViewModel> {
                // Passes the MvRx-supplied state to the Koin definition as a parameter; .value
                // resolves the lazy inject immediately.
                parametersOf(state)
            }.value
        }
    }
}
