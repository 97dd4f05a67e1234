/*
 * Holds the mini player's screen state: each Async field records the loading, success or failure
 * of one stream and starts as Uninitialized.
 */
package pl.wp.android.openfm.ui.miniplayer

import radio.player.core.common.domain.model.PlaybackInfo
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Uninitialized
import pl.wp.android.openfm.domain.model.StreamRequest

data class MiniPlayerState(
    val playbackInfo: Async<PlaybackInfo> = Uninitialized,
    val streamRequest: StreamRequest? = null,
    val isPlaying: Async<Boolean> = Uninitialized,
    val playbackProgress: Async<Int> = Uninitialized
) : MvRxState
