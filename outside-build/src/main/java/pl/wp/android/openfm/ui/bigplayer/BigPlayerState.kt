package pl.wp.android.openfm.ui.bigplayer

import app.core.data.common.ads.model.AdRequest
import app.core.data.common.player.model.PlaybackInfo
import app.core.data.common.player.model.Track

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState

import m.a.b.f0

import pl.wp.android.openfm.domain.model.FavoriteStationStatus
import pl.wp.android.openfm.domain.model.StreamRequest
import pl.wp.android.openfm.framework.toast.ToastState

/**
 * Every field has a default, so this state can be built with no arguments. Result fields start
 * null, progress at zero, and no station is marked playing.
 */
data class BigPlayerState(
    val streamRequestAsync: Async<StreamRequest> = f0.c,
    val streamRequest: StreamRequest? = null,
    val favoriteStatusRequest: Async<FavoriteStationStatus> = f0.c,
    val favoriteStatus: FavoriteStationStatus? = null,
    val tracks: Async<List<Track>> = f0.c,
    val toast: ToastState = ToastState.NOT_VISIBLE,
    val adRequest: Async<AdRequest> = f0.c,
    val trackProgress: Int = 0,
    val isCurrentStationPlaying: Boolean = false,
    val prerollMessage: Async<String> = f0.c,
    val currentPlaybackInfo: Async<PlaybackInfo> = f0.c
) : MvRxState
