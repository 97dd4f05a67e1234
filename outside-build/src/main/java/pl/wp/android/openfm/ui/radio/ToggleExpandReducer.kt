/*
 * Returns the state unchanged for any toggle result, including failure.
 */
package pl.wp.android.openfm.ui.radio

import com.airbnb.mvrx.Async

object ToggleExpandReducer : (RadioState, Async<Unit>) -> RadioState {
    override operator fun invoke(state: RadioState, toggleResult: Async<Unit>) = state
}
