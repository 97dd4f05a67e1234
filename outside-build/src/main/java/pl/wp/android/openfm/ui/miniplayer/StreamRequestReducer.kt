package pl.wp.android.openfm.ui.miniplayer

import com.airbnb.mvrx.Async
import pl.wp.android.openfm.domain.model.StreamRequest

/**
 * Stores the value of the latest Async StreamRequest (or null) in the MiniPlayerState.
 */
object StreamRequestReducer : Function2<MiniPlayerState, Async<StreamRequest>, MiniPlayerState> {
    /**
     * Invoking an Async returns its value only once it has succeeded, so any other state stores
     * null here.
     */
    override fun invoke(state: MiniPlayerState, streamRequest: Async<StreamRequest>) = state.copy(
        streamRequest = streamRequest()
    )
}
