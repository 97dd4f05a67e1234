/*
 * Maps a favorite-toggle result to a toast through the view model's mapper. `toggleResult()` gives
 * the Boolean, or null while there is no value.
 */
package pl.wp.android.openfm.ui.radio

import com.airbnb.mvrx.Async

class ToggleFavoriteStatusReducer(
    private val model: RadioViewModel
) : (RadioState, Async<Boolean>) -> RadioState {
    override operator fun invoke(state: RadioState, toggleResult: Async<Boolean>): RadioState =
        state.copy(
            toast = with(model.toastStateMapper) {
                toggleResult().toToastState()
            }
        )
}
