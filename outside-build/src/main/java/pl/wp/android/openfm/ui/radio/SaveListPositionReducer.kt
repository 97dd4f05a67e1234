/*
 * Stores the given list position in the state, keeping every other field.
 */
package pl.wp.android.openfm.ui.radio

class SaveListPositionReducer(
    private val position: Int
) : (RadioState) -> RadioState {
    override operator fun invoke(state: RadioState): RadioState = state.copy(listPosition = position)
}
