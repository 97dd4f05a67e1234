/*
 * Holds the big player's immutable MvRx screen state: stream, favorite status, tracks, ad, preroll
 * message and playback info each carry an Async request result, beside nullable plain stream
 * request and favorite status fields.
 */
package pl.wp.android.openfm.ui.bigplayer

import app.core.data.common.ads.model.AdRequest
import app.core.data.common.player.model.PlaybackInfo
import app.core.data.common.player.model.Track

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Uninitialized

import pl.wp.android.openfm.domain.model.FavoriteStationStatus
import pl.wp.android.openfm.domain.model.StreamRequest
import pl.wp.android.openfm.framework.toast.ToastState

/**
 * Every field has a default, so BigPlayerState() is the starting state, with each request
 * Uninitialized, no toast, zero progress and no station playing.
 */
data class BigPlayerState(
    val streamRequestAsync: Async<StreamRequest> = Uninitialized,
    val streamRequest: StreamRequest? = null,
    val favoriteStatusRequest: Async<FavoriteStationStatus> = Uninitialized,
    val favoriteStatus: FavoriteStationStatus? = null,
    val tracks: Async<List<Track>> = Uninitialized,
    val toast: ToastState = ToastState.NOT_VISIBLE,
    val adRequest: Async<AdRequest> = Uninitialized,
    val trackProgress: Int = 0,
    val isCurrentStationPlaying: Boolean = false,
    val prerollMessage: Async<String> = Uninitialized,
    val currentPlaybackInfo: Async<PlaybackInfo> = Uninitialized
) : MvRxState
